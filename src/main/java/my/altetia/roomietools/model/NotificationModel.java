/*
 * Holds one notification's data; most fields are public and read directly, while server, tts,
 * chat_staff_id and staff_id are private and read through getters. getServer turns a null server
 * into "", and the int getters give 0 when a value was never assigned.
 */
package my.altetia.roomietools.model;

public class NotificationModel {

    private String server;
    private int tts;
    public String type;
    public String module;
    public String profile;
    public String title;
    public String message;
    public String name;
    public String moduleIcon;
    public String guest_id;
    public int guest_type;
    public String chat_id;
    public String hotel_id;
    public String mac;
    public String url;
    private int chat_staff_id;
    private int staff_id;

    public String getServer() {
        if (this.server == null ) {
            return "";
        }
        return server;
    }

    public int getTts() {
        return tts;
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public int getStaff_id() {
        return staff_id;
    }
}
