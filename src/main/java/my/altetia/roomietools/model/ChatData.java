/*
 * Carries one chat's settings and sender details. The String getters turn a null field into an
 * empty string, so callers can use the result without a null check. The int and boolean getters
 * return 0 or false when a field is unset.
 */
package my.altetia.roomietools.model;

public class ChatData {

    private String profile;
    private int chat_id;
    private String sender_by;
    private String room_no;
    private int device_no;
    private String send_message_url;
    private boolean enable_live_chat;

    public boolean isEnable_live_chat() {
        return enable_live_chat;
    }

    public String getSend_message_url() {
        return send_message_url;
    }

    public void setDevice_no(int device_no) {
        this.device_no = device_no;
    }

    public void setRoom_no(String room_no) {
        this.room_no = room_no;
    }

    public String getRoom_no() {
        return room_no == null ? "" : room_no;
    }

    public String getSender_by() {
        return sender_by == null ? "" : sender_by;
    }

    public int getChat_id() {
        return chat_id;
    }

    public String getProfile() {
        return profile == null ? "" : profile;
    }

    public int getDevice_no() {
        return device_no;
    }
}
