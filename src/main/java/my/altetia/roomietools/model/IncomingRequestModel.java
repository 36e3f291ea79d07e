/*
 * Holds one incoming chat request, set entirely by the nineteen-argument constructor, with status
 * as the only field that can change afterwards. The text getters treat null in different ways:
 * some return an empty string, some give a lowercased copy, some store the empty string back in
 * the field, and a few pass null through. The count arrives as text and is turned into an int when
 * it is read.
 */
package my.altetia.roomietools.model;

public class IncomingRequestModel {
    private int chat_id;
    private String count;
    private int device_no;
    private int guest_id;
    private int chat_type;
    private int guest_type;
    private int id;
    private String last_chat_detail;
    private String profile;
    private String room_no;
    private int status;
    private String time;
    private String last_chat_datetime;
    private int chat_timeout;
    private String hotel_name;
    private int chat_staff_id;
    private int staff_id;
    private String last_chat_datetime_mobile;
    private String chat_staff_type;

    /**
     * Arguments map one to one onto fields with no checks, so nulls and any count text are
     * accepted here and are only dealt with later by the getters.
     */
    public IncomingRequestModel(int chat_id, String count, int device_no, int guest_id, int chat_type, int guest_type, int id, String last_chat_detail, String profile, String room_no, int status, String time, String last_chat_datetime, int chat_timeout, String hotel_name, int chat_staff_id, int staff_id, String last_chat_datetime_mobile, String chat_staff_type) {
        this.chat_id = chat_id;
        this.count = count;
        this.device_no = device_no;
        this.guest_id = guest_id;
        this.chat_type = chat_type;
        this.guest_type = guest_type;
        this.id = id;
        this.last_chat_detail = last_chat_detail;
        this.profile = profile;
        this.room_no = room_no;
        this.status = status;
        this.time = time;
        this.last_chat_datetime = last_chat_datetime;
        this.chat_timeout = chat_timeout;
        this.hotel_name = hotel_name;
        this.chat_staff_id = chat_staff_id;
        this.staff_id = staff_id;
        this.last_chat_datetime_mobile = last_chat_datetime_mobile;
        this.chat_staff_type = chat_staff_type;
    }

    public int getChat_id() {
        return chat_id;
    }

    public int getCount() {
        // A null or empty count means zero; otherwise the text must be a plain decimal number, so
        // "12" gives 12, while "abc" or " 3" makes Integer.valueOf throw NumberFormatException on
        // every call.
        if (count == null || count.equals("")) {
            return 0;
        }
        return Integer.valueOf(count);
    }

    public int getGuest_id() {
        return guest_id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns a lowercased copy, so "A12" becomes "a12", while the stored value and getRoom_no
     * keep the original case.
     */
    public String getRoom_no_toLowerCase() {
        if (room_no == null)
            return "";

        return room_no.toLowerCase();
    }

    public String getRoom_no() {
        return room_no == null ? "" : room_no;
    }

    public String getTime() {

        // A null or empty time shows the fixed placeholder --:--:-- instead of a blank.
        if (time == null || time.isEmpty())
            return "--:--:--";

        return time;
    }

    public String getLast_chat_detail() {
        // Can return null, unlike most text getters here.
        return last_chat_detail;
    }

    public String getProfile_toLowerCase() {
        if (profile == null)
            return "";

        return profile.toLowerCase();
    }

    public String getProfile() {
        return profile == null ? "" : profile;
    }

    public int getStatus() {
        return status;
    }

    public int getGuest_type() {
        return guest_type;
    }

    public int getDevice_no() {
        return device_no;
    }

    public String getLast_chat_datetime() {
        return last_chat_datetime == null ? "" : last_chat_datetime;
    }

    public String getLast_chat_datetime_mobile() {

        // The empty string is written back into the field, so later reads skip this check.
        if (last_chat_datetime_mobile == null)
            last_chat_datetime_mobile = "";

        return last_chat_datetime_mobile;
    }

    public int getChat_timeout() {
        return chat_timeout;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHotel_name() {
        if (hotel_name == null)
            hotel_name = "";
        return hotel_name;
    }

    public String getHotel_name_toLowerCase() {
        if (hotel_name == null)
            return "";

        return hotel_name.toLowerCase();
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public String getChat_staff_type() {
        return chat_staff_type;
    }

    public int getChat_type() {
        return chat_type;
    }
}
