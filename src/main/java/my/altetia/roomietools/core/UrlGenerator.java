/*
 * Builds absolute HTTPS URLs for the server API by joining a fixed scheme, the address from
 * ToolsConfig and a constant endpoint path. The address is read on every call, so each getter
 * reflects ToolsConfig's current value. Most getters take no input; getMasterQrURL appends an id,
 * and getVoiceCallReportURL maps call events onto three voice call endpoints.
 */
package my.altetia.roomietools.core;

import my.altetia.roomietools.activity.CallActivity;

public class UrlGenerator {

    private static final String HTTPS="https://";
    /**
     * This path already carries the query string ?v=2, so any further parameter added to
     * getLiteURL's result must be joined with an ampersand.
     */
    private static final String LITE_ENDPOINT="/lite?v=2";
    private static final String ROOM_REGISTER_ENDPOINT="/lite/roomregister";
    private static final String LOGIN_ENDPOINT="/lite/login";
    private static final String LOGOUT_ENDPOINT="/lite/logout";
    private static final String INCOMING_REQUEST_STATUS="/lite/altetia_lite_livechat/incomingRequestStatus";
    /**
     * Same path as CHAT_HISTORY, so getChatUnread and getChatHistory return identical URLs.
     */
    private static final String CHAT_UNREAD="/lite/altetia_lite_livechat/chatHistory";
    private static final String CHAT_HISTORY="/lite/altetia_lite_livechat/chatHistory";



    private static final String MASTER_QR_DETECTOR_ENDPOINT ="/lite/scanQR";
    private static final String MASTER_QR_RID_ENDPOINT="/lite/hotelMasterQr";
    private static final String REGISTER_DLNA_ENDPOINT="/lite/v2/dlna";
    private static final String SEARCH_CONTACT_ENDPOINT="/lite/v2/searchContact";
    private static final String CHAT_FILTER="/lite/v2/altetia_lite_livechat/chatFilter";
    private static final String CHAT_STAFF_HISTORY="/lite/v2/altetia_lite_livechat/chatStaffHistory";
    private static final String COUNTRY_LIST_ENDPOINT="/lite/countryList";
    private static final String VOICE_CALL="/lite/v2/altetia_voicecall";
    private static final String START_CALL="/startCall";
    private static final String PICKUP_CALL="/pickupCall";
    private static final String END_CALL="/endCall";

    public String getLiteURL(){
        return HTTPS+ ToolsConfig.getServerUrl()+LITE_ENDPOINT;
    }

    public String getLoginURL(){
        return HTTPS+ ToolsConfig.getServerUrl()+LOGIN_ENDPOINT;
    }

    public String getLogoutURL(){
        return HTTPS+ ToolsConfig.getServerUrl()+LOGOUT_ENDPOINT;
    }

    public String getIncomingRequestStatusURL(){
        return HTTPS+ ToolsConfig.getServerUrl()+INCOMING_REQUEST_STATUS;
    }

    public String getCountryListURL(){ return HTTPS+ToolsConfig.getServerUrl() + COUNTRY_LIST_ENDPOINT;}

    public String getChatUnread(){
        return HTTPS+ToolsConfig.getServerUrl()+CHAT_UNREAD;
    }

    public String getChatHistory(){
        return HTTPS+ToolsConfig.getServerUrl()+CHAT_HISTORY;
    }

    public String getRegisterDLNAURL(){
        return HTTPS+ToolsConfig.getServerUrl()+REGISTER_DLNA_ENDPOINT;
    }

    public String getRoomRegisterURL(){ return HTTPS+ToolsConfig.getServerUrl()+ROOM_REGISTER_ENDPOINT;}

    public String getMasterQrDetectorURL() { return HTTPS+ToolsConfig.getServerUrl()+MASTER_QR_DETECTOR_ENDPOINT;}

    /**
     * The id is appended after a slash as given, with no encoding: rid A1 gives a URL ending in
     * /lite/hotelMasterQr/A1, and a null rid gives one ending in /null.
     */
    public String getMasterQrURL(String rid) {return HTTPS+ToolsConfig.getServerUrl()+MASTER_QR_RID_ENDPOINT+"/"+rid;}

    public String getSearchContactURL() { return HTTPS+ToolsConfig.getServerUrl()+SEARCH_CONTACT_ENDPOINT;}

    public String getChatFilter(){
        return HTTPS+ToolsConfig.getServerUrl()+CHAT_FILTER;
    }

    public String getChatStaffHistory(){
        return HTTPS+ToolsConfig.getServerUrl()+CHAT_STAFF_HISTORY;
    }


    /**
     * Start and pickup map to their own endpoints, while end, not answered and rejected share
     * endCall. Any constant not listed returns the empty string, and a null reportAction throws
     * NullPointerException at the switch.
     */
    public String getVoiceCallReportURL(CallActivity.callReport reportAction){
        String reportActionURL = "";
        switch (reportAction){
            case REPORT_START_CALL:
                reportActionURL=HTTPS+ToolsConfig.getServerUrl()+VOICE_CALL+START_CALL;
            break;
            case REPORT_PICKUP_CALL:
                reportActionURL=HTTPS+ToolsConfig.getServerUrl()+VOICE_CALL+PICKUP_CALL;
                break;
            case REPORT_CALL_END:
            case REPORT_NOT_ANSWERED:
            case REPORT_CALL_REJECTED:
                reportActionURL=HTTPS+ToolsConfig.getServerUrl()+VOICE_CALL+END_CALL;
                break;
        }
        return reportActionURL;
    }

}
