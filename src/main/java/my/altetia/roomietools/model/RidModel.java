/*
 * Holds a match result and a message; getMessage may return null.
 */
package my.altetia.roomietools.model;

public class RidModel {
    private boolean isMatch;
    private String message;

    public boolean isMatch() {
        return isMatch;
    }

    public String getMessage() {
        return message;
    }
}
