/*
 * Describes a social link; getText, getType and getUrl store "" into a null field before returning
 * it.
 */
package my.altetia.roomietools.model;

public class SocialList {
    private String text;
    private String type;
    private String url;
    private boolean show;

    public String getText() {
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * Returns the raw field: null if text was never set and getText has not been called yet, but
     * "" once getText has run.
     */
    public String getTextOrig() {
        return text;
    }

    public String getType() {
        if (type == null) {
            type = "";
        }
        return type;
    }

    public String getUrl() {
        if (url == null) {
            url = "";
        }
        return url;
    }

    public boolean isShow() {
        return show;
    }
}
