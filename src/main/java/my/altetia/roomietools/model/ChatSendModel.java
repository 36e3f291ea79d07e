/*
 * Holds the outcome of sending a chat message: a message, four status flags, and the customer and
 * staff chat items.
 */
package my.altetia.roomietools.model;

public class ChatSendModel {

    private String message;
    private boolean flag, isMatch, isHotel, isLogin;
    private ChatItem chat_details;
    private ChatItem chat_staff_details;

    public boolean isFlag() {
        return flag;
    }

    public boolean isMatch() {
        return isMatch;
    }

    public boolean isHotel() {
        return isHotel;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the chat_details field. This getter and getChat_staff_details return null when an
     * item is absent.
     */
    public ChatItem getChat_detail() {
        return chat_details;
    }

    public ChatItem getChat_staff_details() {
        return chat_staff_details;
    }
}
