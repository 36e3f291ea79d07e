/*
 * Holds one country's id, name and URL. getName returns the name in lower case, and getCaptialName
 * passes it to ToolsUtils.capital; both return an empty string for a null name.
 */
package my.altetia.roomietools.model;

import my.altetia.roomietools.utils.ToolsUtils;

public class CountriesModel {

    private int id;
    private String name, url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name.toLowerCase();
    }

    public String getCaptialName() {
        if (name == null) {
            return "";
        }
        return ToolsUtils.capital(name);
    }

    public String getUrl() {
        return url == null ? "" : url;
    }
}
