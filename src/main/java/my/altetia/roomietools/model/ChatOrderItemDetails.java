/*
 * Holds the name of one detail of an ordered item; getName may return null.
 */
package my.altetia.roomietools.model;

public class ChatOrderItemDetails {

    private String name;

    public String getName() {
        return name;
    }
}
