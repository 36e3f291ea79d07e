/*
 * Wraps one hotel's id, name, url, city and state, and returns an empty string for any missing
 * text field.
 */
package my.altetia.roomietools.model;

import my.altetia.roomietools.utils.ToolsUtils;

public class HotelsModel {
    private int id;
    private String name;
    private String url;
    private String city;
    private String state;

    public int getId() {
        return id;
    }

    public String getName() {

        if (name == null)
            return "";

        // The name comes back lowercased here, while getCaptialName, city and state go through
        // ToolsUtils.capital instead; for example "Grand Inn" reads "grand inn" from this getter.
        return name.toLowerCase();
    }

    public String getCaptialName() {
        if (name == null)
            return "";

        return ToolsUtils.capital(name);
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getCity() {

        if (city == null)
            return "";

        return ToolsUtils.capital(city);
    }

    public String getState() {

        if (state == null)
            return "";

        return ToolsUtils.capital(state);
    }
}
