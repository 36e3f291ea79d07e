/*
 * Describes one contact row with chat, device, guest and staff ids, room, hotel, profile, status,
 * time and last chat text, all set through the constructor. The String getters never return null,
 * but they differ: getLast_chat_detail, getHotel_name and getTime write "" back into the field,
 * while getProfile and getRoom_no return "" and leave the field null. The _toLowerCase variants
 * return lowercase copies and do not change the stored value.
 */
package my.altetia.roomietools.model;

public class SearchContactListModel {
    private int chat_id;
    private int device_no;
    private int guest_id;
    private int chat_type;
    private int guest_type;
    private int id;
    private String profile;
    private String room_no;
    private int status;
    private String time;
    private String hotel_name;
    private int chat_staff_id;
    private int staff_id;
    private String last_chat_detail;

    /**
     * Arguments map one-to-one onto fields in declaration order; several int parameters sit next
     * to each other, so callers must keep their order exactly.
     */
    public SearchContactListModel(int chat_id, int device_no, int guest_id, int chat_type, int guest_type, int id,
                                  String profile, String room_no, int status, String time, String hotel_name, int chat_staff_id,
                                  int staff_id, String last_chat_detail) {
        this.chat_id = chat_id;
        this.device_no = device_no;
        this.guest_id = guest_id;
        this.chat_type = chat_type;
        this.guest_type = guest_type;
        this.id = id;
        this.profile = profile;
        this.room_no = room_no;
        this.status = status;
        this.time = time;
        this.hotel_name = hotel_name;
        this.chat_staff_id = chat_staff_id;
        this.staff_id = staff_id;
        this.last_chat_detail = last_chat_detail;
    }

    public int getChat_id() {
        return chat_id;
    }

    public int getDevice_no() {
        return device_no;
    }

    public int getGuest_id() {
        return guest_id;
    }

    public int getId()  {
        return id;
    }

    public int getGuest_type() {
        return guest_type;
    }

    public String getLast_chat_detail() {
        if (last_chat_detail == null) {
            last_chat_detail = "";
        }
        return last_chat_detail;
    }

    public String getProfile() {
        if (profile == null) {
            return "";
        }
        return profile;
    }

    /**
     * Uses the default locale, so a profile "Guest A" gives "guest a"; null gives "" rather than
     * an exception.
     */
    public String getProfile_toLowerCase() {
        if (profile  == null) {
            return "";
        }
        return profile.toLowerCase();
    }

    public String getHotel_name() {
        if (hotel_name == null) {
            // Stored back, so after the first call hotel_name is "" rather than null.
            hotel_name = "";
        }
        return hotel_name;
    }

    public String getHotel_name_toLowerCase() {
        if (hotel_name  == null) {
            return "";
        }
        return hotel_name.toLowerCase();
    }

    public String getRoom_no() {
        if (room_no == null) {
            return "";
        }
        return room_no;
    }

    public String getRoom_no_toLowerCase() {
        if (room_no  == null) {
            return "";
        }
        return room_no.toLowerCase();
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        if (time == null) {
            // time stays a string exactly as supplied; nothing here parses it.
            time = "";
        }
        return time;
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public int getChat_type() {
        return chat_type;
    }
}
