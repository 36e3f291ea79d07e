/*
 * Wraps the reply that carries a chat history together with its hotel, group, voice-call and
 * send-message settings. Each object getter creates an empty default the first time it finds its
 * field null and stores it, so later calls return that same object and changes made through it are
 * kept. Of the top-level String getters, getStatus and getGl_unique map null to an empty string,
 * while getSession can return null.
 */
package my.altetia.roomietools.model;

public class ChatHistoryApiModel {

    private boolean flag;
    private String status;
    private RedirectModel redirect;
    private String session;
    private Hotel hotel;
    private InfoGroup infoGroup;
    /**
     * Declared volatile so that a ChatModel stored by one thread is visible to getChat in another
     * thread.
     */
    private volatile ChatModel chat;
    private ChatModel chatStaff;
    private boolean is_admin;
    private VoiceCall voicecall;
    private SendMessage send_message;
    /**
     * Starts as an empty string, and getGl_unique maps any later null back to an empty string.
     */
    private String gl_unique = "";
    private boolean translation_subscription;

    /**
     * Returns the stored chat, or first stores a fresh empty ChatModel, so the result is never
     * null.
     */
    public ChatModel getChat() {
        if (chat == null) {
            chat = new ChatModel();
        }
        return chat;
    }

    public ChatModel getChatStaff() {
        if (chatStaff == null) {
            chatStaff = new ChatModel();
        }
        return chatStaff;
    }

    public String getGl_unique() {
        return gl_unique == null ? "" : gl_unique;
    }

    public void setGl_unique(String gl_unique) {
        this.gl_unique = gl_unique;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public boolean isFlag() {
        return flag;
    }

    public RedirectModel getRedirect() {
        if (redirect == null) {
            redirect = new RedirectModel();
        }
        return redirect;
    }

    public String getSession() {
        return session;
    }

    public Hotel getHotel() {
        if (hotel == null) {
            hotel = new Hotel();
        }
        return hotel;
    }

    public boolean isTranslation_subscription() {
        return translation_subscription;
    }

    public InfoGroup getInfoGroup() {
        if (infoGroup == null) {
            infoGroup = new InfoGroup();
        }
        return infoGroup;
    }

    public boolean isIs_admin() {
        return is_admin;
    }

    public VoiceCall getVoicecall() {
        if (voicecall == null) {
            voicecall = new VoiceCall();
        }
        return voicecall;
    }

    public SendMessage getSend_message() {
        if (send_message == null) {
            send_message = new SendMessage();
        }
        return send_message;
    }

    /**
     * An inner, non-static class, so each Hotel is tied to an enclosing ChatHistoryApiModel, and
     * getHotel supplies one.
     */
    public class Hotel {
        private String hotel_name;

        /**
         * Replaces a null name with an empty string and keeps it, so later reads skip the check.
         */
        public String getHotel_name() {
            if (hotel_name == null) {
                hotel_name = "";
            }
            return hotel_name;
        }

        public void setHotel_name(String hotel_name) {
            this.hotel_name = hotel_name;
        }
    }

    public class InfoGroup {
        private String name;
        private String url;
        private boolean show;

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Static, unlike Hotel and InfoGroup, so ChatModel can create one without an enclosing
     * ChatHistoryApiModel.
     */
    public static class VoiceCall {
        private boolean show;
        private String staff_lorvevio_id;
        private String guest_lorvevio_id;

        public boolean isShow() {
            return show;
        }

        public String getStaff_lorvevio_id() {
            return staff_lorvevio_id;
        }

        public String getGuest_lorvevio_id() {
            return guest_lorvevio_id;
        }
    }

    /**
     * Static for the same reason, so ChatModel can build its own default SendMessage.
     */
    public static class SendMessage {
        private boolean permission;
        private String message;

        public boolean isPermission() {
            return permission;
        }

        public void setPermission(boolean permission) {
            this.permission = permission;
        }

        public String getMessage() {
            return message;
        }
    }
}
