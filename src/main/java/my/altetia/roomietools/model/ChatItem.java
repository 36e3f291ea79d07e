/*
 * Represents one chat message: its type, text, timestamp, sender, links, connection and read
 * state, plus separate staff-side text and translations. Most fields are read-only. Setters exist
 * only for the translated text, its URL, the same-language flag and the staff translation, so
 * those can be filled in after the item is built. Getters return fields exactly as stored, so
 * unset Strings and lists come back null.
 */
package my.altetia.roomietools.model;

import java.util.List;

public class ChatItem {

    private long id;
    private String chat_type, chat_details, created_at, send_by, url;
    private String chat_details_translation, translation_url;
    private boolean same_language;
    /**
     * Public, unlike the other fields, so code can read or replace the list directly as well as
     * through getSocial_media.
     */
    public List<SocialMedia> social_media;
    private SocialList message_link;
    private int outbound;
    private String day;
    /**
     * Set explicitly to 0, which is the same value an unset int would take.
     */
    private int connection_id = 0;
    private int read_status;
    private boolean own_chat;
    private int tts;
    /**
     * Staff-side message text and its translation, kept apart from chat_details and
     * chat_details_translation.
     */
    private String chat_staff_details, chat_staff_details_translation;
    private int chat_staff_id, chat_id;

    public String getChat_details() {
        return chat_details;
    }

    public String getChat_type() {
        return chat_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getSend_by() {
        return send_by;
    }

    public String getUrl() {
        return url;
    }

    public int getOutbound() {
        return outbound;
    }

    public String getDay() {
        return day;
    }

    public String getChat_details_translation() {
        return chat_details_translation;
    }

    public String getTranslation_url() {
        return translation_url;
    }

    public boolean isSame_language() {
        return same_language;
    }

    public boolean isOwn_chat() {
        return own_chat;
    }

    public List<SocialMedia> getSocial_media() {
        return social_media;
    }

    public SocialList getMessage_link() {
        return message_link;
    }

    public int getConnection_id() {
        return connection_id;
    }

    public int getRead_status() {
        return read_status;
    }

    /**
     * Returns a long, so ids above the int range fit, unlike chat_id and chat_staff_id.
     */
    public long getId() {
        return id;
    }

    public void setChat_details_translation(String chat_details_translation) {
        this.chat_details_translation = chat_details_translation;
    }

    public void setTranslation_url(String translation_url) {
        this.translation_url = translation_url;
    }

    public void setSame_language(boolean same_language) {
        this.same_language = same_language;
    }

    public String getChat_staff_details() {
        return chat_staff_details;
    }

    public String getChat_staff_details_translation() {
        return chat_staff_details_translation;
    }

    public void setChat_staff_details_translation(String chat_staff_details_translation) {
        this.chat_staff_details_translation = chat_staff_details_translation;
    }

    public int getTts() {
        return tts;
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public int getChat_id() {
        return chat_id;
    }
}
