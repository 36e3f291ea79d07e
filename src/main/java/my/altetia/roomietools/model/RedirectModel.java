/*
 * Describes a redirect target as module, url and message, and returns each as "" when it is null.
 */
package my.altetia.roomietools.model;

public class RedirectModel {
    private String module;
    private String url;
    private String message;

    public String getModule() {
        if (module == null) {
            return "";
        }
        // Lowercased with the default locale, so "Chat" and "CHAT" both come back as "chat".
        return module.toLowerCase();
    }

    public String getUrl() {
        if (url == null) {
            return "";
        }
        return url;
    }

    public String getMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }
}
