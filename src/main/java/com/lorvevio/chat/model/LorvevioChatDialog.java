/*
 * Mutable holder for a dialog's fields. Setters store values as given, with no checks or copies,
 * and getters return the same references, so a list passed in stays shared with the caller.
 * Nothing is derived: getOccupants returns whatever setOccupantsIds stored, null included.
 */
package com.lorvevio.chat.model;

import com.lorvevio.core.model.LorvevioEntity;

import java.util.List;

/**
 * A dialog of the service (read by DialogDeserializer): private between two users, or a group or
 * public group whose messages go through its XMPP room.
 */
public class LorvevioChatDialog extends LorvevioEntity {

    private String dialogId;
    private String lastMessage;
    /**
     * A primitive long, so it reads 0 when never set, while the Integer fields read null.
     */
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private String photo;
    /**
     * Nothing here ties type to roomJid or userId. A caller that needs a room must check roomJid
     * for null itself.
     */
    private LorvevioDialogType type;
    private Integer userId;
    private String roomJid;
    private Integer unreadMessageCount;
    private String name;
    /**
     * Read through getOccupants and written through setOccupantsIds; the getter and setter names
     * differ.
     */
    private List<Integer> occupantsIds;
    private List<Integer> adminsIds;
    private List<String> pinnedMessagesIds;
    private LorvevioDialogCustomData customData;
    private String description;
    private Integer occupantsCount;

    /**
     * A dialog read from the service gets no chat object: the chat service's auto-init is never on
     * (TcpConfigurationBuilder.isAutoInitChat).
     */
    public void initChatFromRest() {
    }

    public List<Integer> getAdminsIds() {
        return adminsIds;
    }

    public LorvevioDialogCustomData getCustomData() {
        return customData;
    }

    public String getDescription() {
        return description;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show in this dialog.
     */
    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public String getPhoto() {
        return photo;
    }

    public List<String> getPinnedMessagesIds() {
        return pinnedMessagesIds;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public LorvevioDialogType getType() {
        return type;
    }

    public void setAdminsIds(List<Integer> adminsIds) {
        this.adminsIds = adminsIds;
    }

    public void setCustomData(LorvevioDialogCustomData customData) {
        this.customData = customData;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOccupantsCount(Integer occupantsCount) {
        this.occupantsCount = occupantsCount;
    }

    /**
     * Keeps the reference as given; passing null clears the occupants.
     */
    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPinnedMessagesIds(List<String> pinnedMessagesIds) {
        this.pinnedMessagesIds = pinnedMessagesIds;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public void setType(LorvevioDialogType type) {
        this.type = type;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
