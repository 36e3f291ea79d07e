/*
 * Holds the staff side of a chat: staff identity and type, room and device, send URL, the live and
 * staff chat switches, and its own message history.
 */
package my.altetia.roomietools.model;

import java.util.List;

public class ChatStaffData {

    private String chat_staff_name;
    private int chat_staff_id;
    private String sender_by;
    private int device_no;
    private String room_no;
    private String send_message_url;
    private boolean enable_live_chat;
    private boolean enable_staff_chat;
    private String chat_staff_type;
    private List<ChatItem> chatHistory;

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public String getSender_by() {
        return sender_by;
    }

    public String getChat_staff_name() {
        return chat_staff_name;
    }

    /**
     * Stores an empty string in place of null, so this getter and getRoom_no never return null and
     * later reads skip the check.
     */
    public String getChat_staff_type() {
        if (chat_staff_type == null) {
            chat_staff_type = "";
        }
        return chat_staff_type;
    }

    public void setChat_staff_type(String chat_staff_type) {
        this.chat_staff_type = chat_staff_type;
    }

    /**
     * setRoom_no and setDevice_no let callers fill in the room and device after the object is
     * built.
     */
    public void setRoom_no(String room_no) {
        this.room_no = room_no;
    }

    public void setDevice_no(int device_no) {
        this.device_no = device_no;
    }

    public String getRoom_no() {
        if (room_no == null) {
            room_no = "";
        }
        return room_no;
    }

    public int getDevice_no() {
        return device_no;
    }

    public String getSend_message_url() {
        return send_message_url;
    }

    public boolean isEnable_live_chat() {
        return enable_live_chat;
    }

    public boolean isEnable_staff_chat() {
        return enable_staff_chat;
    }

    /**
     * Unlike ChatModel.getChatHistory, this returns null when no history is set, so callers must
     * check before looping.
     */
    public List<ChatItem> getChatHistory() {
        return chatHistory;
    }
}
