/*
 * Holds one chat request item with the same nineteen fields as IncomingRequestModel, plus show and
 * a nested result of the same type, all read through getters. Apart from setStatus, only
 * getHotel_name writes a field, when it replaces null with an empty string.
 */
package my.altetia.roomietools.model;

public class IrItem
{
    private int id;
    private int chat_id;
    private int guest_id;
    private int guest_type;
    private String last_chat_detail;
    private String last_chat_datetime;
    private String room_no;
    private int device_no;
    private String time;
    private int count;
    private String profile;
    private boolean show;
    private int status;
    /**
     * A nested IrItem of the same type; getResult hands it back as stored, which may be null.
     */
    private IrItem result;
    private String last_chat_datetime_mobile;
    private int chat_timeout;
    private String hotel_name;
    private int chat_staff_id;
    private int staff_id;
    private String chat_staff_type;
    private int chat_type;

    public int getId()
    {
        return id;
    }

    public int getChat_id() {
        return chat_id;
    }

    public int getGuest_type() {
        return guest_type;
    }

    public int getGuest_id() {
        return guest_id;
    }

    /**
     * Room number, time and profile are returned as stored, null included, unlike the defaults
     * that IncomingRequestModel gives.
     */
    public String getRoom_no() {
        return room_no;
    }

    public String getLast_chat_detail() {

        return last_chat_detail == null ? "" : last_chat_detail;
    }


    public String getTime()
    {
        return time;
    }

    public int getDevice_no() {
        return device_no;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The int count is given both as text and as a number, so 7 yields "7" here and 7 from
     * getCountInt. IncomingRequestModel does the reverse: it stores text and parses it.
     */
    public String getCount() {
        return Integer.toString(count);
    }

    public int getCountInt() {
        return count;
    }

    public String getProfile() {
        return profile;
    }

    public boolean isShow() {
        return show;
    }

    public IrItem getResult() {
        return result;
    }

    public String getLast_chat_datetime() {
        return last_chat_datetime;
    }

    public String getLast_chat_datetime_mobile() { return last_chat_datetime_mobile; }

    public int getChat_timeout() { return chat_timeout; }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHotel_name() {
        if(hotel_name == null)
            hotel_name = "";
        return hotel_name;
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public String getChat_staff_type() { return chat_staff_type;   }

    public int getChat_type() {
        return chat_type;
    }
}
