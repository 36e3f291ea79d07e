/*
 * Holds one chat message for display: its sender, content and translation, time and day labels,
 * URLs, social media entries, link, status and id. All values come in through the constructor, and
 * only the translation text, the translation URL and the same-language flag can be changed later.
 * Every String getter returns an empty string in place of null. The social media getter creates
 * and keeps an empty list on its first call, so callers never get null from it.
 */
package my.altetia.roomietools.chat;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.model.SocialList;
import my.altetia.roomietools.model.SocialMedia;

public class ChatAppMsgDTO {

    /**
     * These are the values expected in msgType to mark a message as sent or received; the class
     * does not check that msgType holds one of them.
     */
    public final static String MSG_TYPE_SENT = "MSG_TYPE_SENT";
    public final static String MSG_TYPE_RECEIVED = "MSG_TYPE_RECEIVED";
    /**
     * This is the numeric form of msgChatType and it stays 0 unless parsing succeeds, e.g. "3"
     * gives 3 but "3a", null or "" leave 0.
     */
    private int msgChatTypeInt = 0;
    private String msgType, msgContent, msgContentTranslated, msgTime, msgSender, msgChatType, msgUrl, msgTranslationUrl, msgDay;
    private boolean sameLanguage, ownChat, isTTS;
    private List<SocialMedia> msgSocialMedia;
    private SocialList message_link;
    private int msgStatus;
    private long msgId;

    public ChatAppMsgDTO(String msgType, String msgContent, String msgContentTranslated, String msgTime, String msgSender, String msgChatType, String msgUrl, String msgTranslationUrl, String msgDay, boolean sameLanguage, boolean ownChat, List<SocialMedia> msgSocialMedia, SocialList message_link, int msgStatus, long msgId, boolean isTTS) {
        this.msgType = msgType;
        this.msgContent = msgContent;
        this.msgContentTranslated = msgContentTranslated;
        this.msgTime = msgTime;
        this.msgSender = msgSender;
        this.msgChatType = msgChatType;
        // A null or empty type skips parsing, and a non-numeric one only prints the stack trace,
        // so construction never fails on a bad chat type.
        if(msgChatType != null && !msgChatType.isEmpty()) {
            try {
                this.msgChatTypeInt = Integer.parseInt(msgChatType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        this.msgUrl = msgUrl;
        this.msgTranslationUrl = msgTranslationUrl;
        this.msgDay = msgDay;
        this.sameLanguage = sameLanguage;
        this.ownChat = ownChat;
        this.msgSocialMedia = msgSocialMedia;
        this.message_link = message_link;
        this.msgStatus = msgStatus;
        this.msgId = msgId;
        this.isTTS = isTTS;
    }

    /*
        getter/setter
     */
    public String getMsgContent() {
        // Null maps to "" here as in every String getter, so callers can use string methods
        // without checking for null.
        return msgContent == null ? "" : msgContent;
    }

    public String getMsgContentTranslated() {
        return msgContentTranslated == null ? "" : msgContentTranslated;
    }

    public void setMsgContentTranslated(String msgContentTranslated) {
        this.msgContentTranslated = msgContentTranslated;
    }

    public String getMsgType() {
        return msgType == null ? "" : msgType;
    }

    public String getMsgTime() {
        return msgTime == null ? "" : msgTime;
    }

    public String getMsgSender() {
        return msgSender == null ? "" : msgSender;
    }

    public String getMsgChatType() {
        return msgChatType == null ? "" : msgChatType;
    }

    public int getMsgChatTypeInt() {
        return msgChatTypeInt;
    }

    public String getMsgUrl() {
        return msgUrl == null ? "" : msgUrl;
    }

    public String getMsgTranslationUrl() {
        return msgTranslationUrl == null ? "" : msgTranslationUrl;
    }

    public void setMsgTranslationUrl(String msgTranslationUrl) {
        this.msgTranslationUrl = msgTranslationUrl;
    }

    public String getMsgDay() {
        return msgDay == null ? "" : msgDay;
    }

    public boolean isSameLanguage() {
        return sameLanguage;
    }

    public void setSameLanguage(boolean sameLanguage) {
        this.sameLanguage = sameLanguage;
    }

    public boolean isOwnChat() {
        return ownChat;
    }

    public List<SocialMedia> getMsgSocialMedia() {
        // The empty list is stored, not just returned, so items a caller adds to it stay in this
        // message; a list given to the constructor is held as passed.
        if (msgSocialMedia == null) {
            msgSocialMedia = new ArrayList<>();
        }
        return msgSocialMedia;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getMsgId() {
        return msgId;
    }

    /**
     * Unlike the String and list getters, this returns null when no link was given.
     */
    public SocialList getMessage_link() {
        return message_link;
    }

    public boolean isTTS() {
        return isTTS;
    }
}
