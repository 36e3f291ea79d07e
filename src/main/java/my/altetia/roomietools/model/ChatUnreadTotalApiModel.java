/*
 * Holds the total number of unread messages, which reads 0 when never set.
 */
package my.altetia.roomietools.model;

public class ChatUnreadTotalApiModel {

    private int count_unread_message;

    public int getCount_unread_message() {
        return count_unread_message;
    }
}
