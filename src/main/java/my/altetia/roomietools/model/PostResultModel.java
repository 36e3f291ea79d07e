/*
 * Carries a result made of a success flag, match and master state, room-number and wifi requests,
 * messages, a room id, a hotel id and a datetime string. Getters return fields as stored, except
 * getRid and getHeadMessage, which give "" for null.
 */
package my.altetia.roomietools.model;

import java.util.List;
import java.util.Map;

public class PostResultModel {
    private boolean flag;
    private boolean isMatch;
    private boolean requestRoomNo;
    private String message;
    private boolean requestWifi;
    private Map<String, String> button;

    private List<String> smart_tv_ip;
    private String rid;
    private int hotel_id;
    private boolean masterFlag;
    private int masterStatus;
    private String headMessage;
    private String currentDatetime;

    public boolean isMasterFlag() {
        return masterFlag;
    }

    public int getMasterStatus() {
        return masterStatus;
    }

    public String getRid() {
        // Null and empty both come back as "", so callers only need an isEmpty check.
        if (rid == null || rid.equals("")) {
            return "";
        }
        return rid;
    }

    public String getHeadMessage() {
        if (headMessage == null || headMessage.isEmpty()) {
            return "";
        }
        return headMessage;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isMatch() {
        return isMatch;
    }

    /**
     * Reads requestWifi; no field of its own stands behind this method name.
     */
    public boolean isNotHotelWifi() {
        return requestWifi;
    }

    /**
     * Reads requestRoomNo in the same way.
     */
    public boolean isNoRoomNo() {
        return requestRoomNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCurrentDatetime() {
        return currentDatetime;
    }

    public int getHotel_id() {
        return hotel_id;
    }
}
