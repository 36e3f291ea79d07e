/*
 * Holds a type string, read back as "" when null.
 */
package my.altetia.roomietools.model;

public class SocialMedia {
    private String type;

    public String getType() {
        if (type == null) {
            return "";
        }
        return type;
    }
}
