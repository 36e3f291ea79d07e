/*
 * Bundles a chat's customer data, staff data, message history, templates, and send and voice-call
 * settings. The getters handle null in two ways. getChatHistory, getChatTemplate, getVoicecall and
 * getSend_message create a default and store it. getChatData, getChatStaffData and getMessage_link
 * return a new object on every call without storing it.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class ChatModel {

    private ChatData chatData;
    private ChatStaffData chatStaffData;
    /**
     * Declared volatile so that a list set by setChatHistory in one thread is seen by
     * getChatHistory in another.
     */
    private volatile List<ChatItem> chatHistory;
    private MessageLink message_link;
    private ChatHistoryApiModel.VoiceCall voicecall;
    private ChatHistoryApiModel.SendMessage send_message;
    private List<ChatTemplate> chatTemplate;
    private boolean translation_subscription;

    /**
     * The fallback is built fresh on each call and is not kept, so values set on it through
     * setRoom_no or setDevice_no are lost unless it is stored with setChatData first.
     */
    public ChatData getChatData() {
        return chatData == null ? new ChatData() : chatData;
    }

    public ChatStaffData getChatStaffData() {
        return chatStaffData == null ? new ChatStaffData() : chatStaffData;
    }

    public List<ChatItem> getChatHistory() {
        if (chatHistory == null) {
            chatHistory = new ArrayList<>();
        }
        return chatHistory;
    }

    public boolean isTranslation_subscription() {
        return translation_subscription;
    }

    public List<ChatTemplate> getChatTemplate() {
        if (chatTemplate == null) {
            chatTemplate = new ArrayList<>();
        }
        return chatTemplate;
    }

    public MessageLink getMessage_link() {
        return message_link == null ? new MessageLink() : message_link;
    }

    public ChatHistoryApiModel.VoiceCall getVoicecall() {
        if (voicecall == null) {
            voicecall = new ChatHistoryApiModel.VoiceCall();
        }
        return voicecall;
    }

    public void setChatData(ChatData chatData) {
        this.chatData = chatData;
    }

    public void setChatStaffData(ChatStaffData chatStaffData) {
        this.chatStaffData = chatStaffData;
    }

    public void setChatHistory(List<ChatItem> chatHistory) {
        this.chatHistory = chatHistory;
    }

    public ChatHistoryApiModel.SendMessage getSend_message() {
        if (send_message == null) {
            send_message = new ChatHistoryApiModel.SendMessage();
        }
        return send_message;
    }
}
