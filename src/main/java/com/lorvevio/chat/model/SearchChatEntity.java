/*
 * Holds the dialogs, messages and users lists that Gson fills from the matching keys of a chat
 * search response. It is Serializable, so every element type in those lists must also be
 * serializable for Java serialization to succeed.
 */
package com.lorvevio.chat.model;

import com.lorvevio.users.model.LorvevioUser;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchChatEntity implements Serializable {
    @SerializedName("dialogs")
    private ArrayList<LorvevioChatDialog> dialogs;

    @SerializedName("messages")
    private ArrayList<LorvevioChatMessage> messages;

    @SerializedName("users")
    private ArrayList<LorvevioUser> users;

    /**
     * Copies list references, not list contents, so both objects then share the same lists; a null
     * target is ignored.
     */
    public void copyFieldsTo(SearchChatEntity searchChatEntity) {
        if (searchChatEntity != null) {
            searchChatEntity.setDialogs(dialogs);
            searchChatEntity.setMessages(messages);
            searchChatEntity.setUsers(users);
        }
    }

    public ArrayList<LorvevioChatDialog> getDialogs() {
        return dialogs;
    }

    public ArrayList<LorvevioChatMessage> getMessages() {
        return messages;
    }

    public ArrayList<LorvevioUser> getUsers() {
        return users;
    }

    public void setDialogs(ArrayList<LorvevioChatDialog> dialogs) {
        this.dialogs = dialogs;
    }

    public void setMessages(ArrayList<LorvevioChatMessage> messages) {
        this.messages = messages;
    }

    public void setUsers(ArrayList<LorvevioUser> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        // Only the dialogs value is quoted, and the text ends with a newline.
        return "SearchChatEntity{"
                + "dialogs='" + dialogs + '\''
                + ", messages=" + messages
                + ", users=" + users
                +'}'
                +'\n';
    }
}
