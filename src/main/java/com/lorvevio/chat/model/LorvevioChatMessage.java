package com.lorvevio.chat.model;

import com.lorvevio.chat.Consts;
import com.lorvevio.chat.JIDHelper;
import com.lorvevio.chat.extensions.MessageEditExtension;
import com.lorvevio.chat.extensions.MessageRemoveExtension;
import com.lorvevio.core.model.LorvevioEntity;
import com.google.gson.annotations.SerializedName;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jxmpp.jid.Jid;

/**
 * A chat message as the service stores it (REST JSON, read by ChatMessageDeserializer) and as it
 * travels over XMPP: the body, extraParams with the dialog id, the sending time and the custom
 * properties, and a markable marker when the sender wants receipts. The message id is the stanza
 * id, so receipts and the service's history name the same message.
 */
public class LorvevioChatMessage extends LorvevioEntity {

    /**
     * One shared generator for the random part of every new message id.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @SerializedName("_id")
    private String id;

    @SerializedName("chat_dialog_id")
    private String dialogId;

    @SerializedName("message")
    private String body;

    @SerializedName("sender_id")
    private Integer senderId;

    @SerializedName("recipient_id")
    private Integer recipientId;

    @SerializedName("date_sent")
    private long dateSent;

    @SerializedName("attachments")
    private ArrayList<LorvevioAttachment> attachments;

    /**
     * transient, so Gson neither reads nor writes them; ChatMessageDeserializer fills them through
     * setRestFields.
     */
    private transient boolean markable;
    /**
     * Starts empty so that a message made here has a map to add properties to.
     */
    private transient Map<String, String> properties = new LinkedHashMap<>();

    public LorvevioChatMessage() {
    }

    /**
     * A received stanza. The sender of a group message is the room occupant's resource; a private
     * message also names its recipient.
     */
    public LorvevioChatMessage(Message message) {
        id = message.getStanzaId();
        body = message.getBody();
        ChatMessageExtension extension = message.getExtension(ChatMessageExtension.ELEMENT, ChatMessageExtension.NAMESPACE);
        if (extension != null) {
            properties.putAll(extension.getProperties());
            // The dialog id and the time are taken out so that properties holds only custom ones.
            // getExtraParams adds them back when sending.
            dialogId = properties.remove(Consts.DIALOG_ID);
            String sent = properties.remove(Consts.MESSAGE_DATE_SENT);
            // A missing time gives 0, and a non-numeric one throws NumberFormatException.
            dateSent = sent == null ? 0 : Long.parseLong(sent);
            // attachments stays null when there are none, as for JSON without attachments.
            if (!extension.getAttachments().isEmpty()) {
                attachments = new ArrayList<>(extension.getAttachments());
            }
        }
        markable = message.getExtension(Consts.MARKABLE, ChatMarkersExtension.NAMESPACE) != null;
        Jid from = message.getFrom();
        int sender = JIDHelper.INSTANCE.isRoomJid(from) ? JIDHelper.INSTANCE.parseRoomOccupantId(from)
                : JIDHelper.INSTANCE.parseUserId(from);
        // A parsed id of 0 means none and is kept as null.
        senderId = sender == 0 ? null : sender;
        // A message to a room has no single recipient.
        int recipient = JIDHelper.INSTANCE.isRoomJid(message.getTo()) ? 0 : JIDHelper.INSTANCE.parseUserId(message.getTo());
        recipientId = recipient == 0 ? null : recipient;
    }

    /**
     * A stanza telling the other side to delete messageId; addressed to the recipient when the
     * message names one.
     */
    public static Message buildMessageForRemove(LorvevioChatMessage chatMessage, String messageId, Message.Type type) {
        Message message = addressed(chatMessage, type);
        message.addExtension(new MessageRemoveExtension(messageId));
        // Only the dialog id goes with a removal, with no body or custom properties.
        message.addExtension(new ChatMessageExtension(dialogParams(chatMessage.getDialogId()), null));
        return message;
    }

    /**
     * A stanza carrying the new body of the chat message's id; isAddition appends it to the earlier
     * text instead of replacing it.
     */
    public static Message buildMessageForUpdate(LorvevioChatMessage chatMessage, boolean isAddition, String dialogId, Message.Type type) {
        Message message = addressed(chatMessage, type);
        message.setBody(chatMessage.getBody());
        // The replaced message is the id of chatMessage. dialogId comes from the argument, not
        // from the message.
        message.addExtension(new MessageEditExtension(chatMessage.getId(), isAddition));
        message.addExtension(new ChatMessageExtension(dialogParams(dialogId), null));
        return message;
    }

    private static Message addressed(LorvevioChatMessage chatMessage, Message.Type type) {
        Message message = new Message();
        message.setType(type);
        // Without a recipient the stanza has no to, and the chat must set it.
        if (chatMessage.getRecipientId() != null) {
            message.setTo(JIDHelper.INSTANCE.getJid(chatMessage.getRecipientId()));
        }
        return message;
    }

    private static Map<String, String> dialogParams(String dialogId) {
        Map<String, String> params = new LinkedHashMap<>();
        if (dialogId != null) {
            params.put(Consts.DIALOG_ID, dialogId);
        }
        return params;
    }

    /**
     * A new stanza of this message (recipient and type are the chat's to set). A message without an
     * id or sending time gets them now.
     */
    public Message getSmackMessage() {
        Message message = new Message();
        // The id is kept on this object, so sending the message again reuses the same id.
        message.setStanzaId(getOrCreateId());
        message.setBody(body);
        message.addExtension(new ChatMessageExtension(getExtraParams(), attachments));
        if (markable) {
            message.addExtension(new ChatMarkersExtension(ChatMarkersExtension.ChatMarker.markable, null));
        }
        return message;
    }

    /**
     * The encrypted stanza of an OMEMO message, with this message's id and extraParams.
     */
    public Message getSmackEncryptedMessage(OmemoMessage.Sent sent, Jid recipient) {
        Message message = sent.asMessage(recipient);
        message.setStanzaId(getOrCreateId());
        // Attachments and the markable marker are not added to the encrypted stanza.
        message.addExtension(new ChatMessageExtension(getExtraParams(), null));
        return message;
    }

    private String getOrCreateId() {
        if (id == null) {
            // the service's form of ids: 24 hex digits, the first 8 the time in seconds
            id = String.format("%08x%016x", System.currentTimeMillis() / 1000, RANDOM.nextLong());
        }
        return id;
    }

    private Map<String, String> getExtraParams() {
        // Set once and then kept, so a resent message carries its first sending time.
        if (dateSent == 0) {
            dateSent = System.currentTimeMillis() / 1000;
        }
        Map<String, String> params = dialogParams(dialogId);
        params.put(Consts.MESSAGE_DATE_SENT, String.valueOf(dateSent));
        // Properties go last, so a property with the dialog id key or the time key replaces that
        // value.
        params.putAll(properties);
        return params;
    }

    public Collection<LorvevioAttachment> getAttachments() {
        // May be null; it stays unset when a message has no attachments.
        return attachments;
    }

    public String getBody() {
        return body;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getId() {
        return id;
    }

    /**
     * The custom properties (the service's extra fields, the extraParams besides the dialog id and
     * time); the live map.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    /**
     * For ChatMessageDeserializer: the fields Gson does not read.
     */
    void setRestFields(boolean markable, Map<String, String> properties) {
        this.markable = markable;
        // Stores the map itself, not a copy.
        this.properties = properties;
    }
}
