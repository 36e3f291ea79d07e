/*
 * Collects dialog update rules, turning each id into its own push_all (add) or pull_all (remove)
 * rule on occupants_ids, admins_ids or pinned_messages_ids. Every method returns the builder so
 * calls can be chained. QueryUpdateDialog turns these rules into request parameters, joining
 * repeated names with commas, and any admins_ids rule switches that query to the admins URL.
 */
package com.lorvevio.chat.request;

import com.lorvevio.core.request.RequestUpdateBuilder;
import com.lorvevio.users.model.LorvevioUser;

public class DialogRequestBuilder extends RequestUpdateBuilder {

    /**
     * Add occupants
     */
    public RequestUpdateBuilder addUsers(LorvevioUser... users) {
        for (LorvevioUser user : users){
            // Users with a null id are skipped silently, so passing only unsaved users adds no
            // rule at all.
            if (user.getId() != null) {
                addRule("occupants_ids", "push_all", user.getId());
            }
        }
        return this;
    }

    /**
     * Adds one rule per id. Calling it with no ids adds nothing.
     */
    public RequestUpdateBuilder addUsers(int... usersIds) {
        for (int userId : usersIds) {
            addRule("occupants_ids", "push_all", userId);
        }
        return this;
    }

    /**
     * Remove occupants
     */
    public RequestUpdateBuilder removeUsers(LorvevioUser... users) {
        for (LorvevioUser user : users){
            if (user.getId() != null) {
                addRule("occupants_ids", "pull_all", user.getId());
            }
        }
        return this;
    }

    public RequestUpdateBuilder removeUsers(int... usersIds) {
        for (int userId : usersIds) {
            addRule("occupants_ids", "pull_all", userId);
        }
        return this;
    }

    /**
     * Add admins
     */
    public RequestUpdateBuilder addAdminsIds(int... adminsIds) {
        // Any rule added here makes QueryUpdateDialog send the update to the dialog's admins path.
        for (int adminId : adminsIds) {
            addRule("admins_ids", "push_all", adminId);
        }
        return this;
    }

    public RequestUpdateBuilder removeAdminsIds(int... adminsIds) {
        for (int adminId : adminsIds) {
            addRule("admins_ids", "pull_all", adminId);
        }
        return this;
    }

    /**
     * Add pinned messages ids
     */
    public RequestUpdateBuilder addPinnedMessagesIds(String... pinnedMessagesIds) {
        for (String pinnedMsgId : pinnedMessagesIds) {
            addRule("pinned_messages_ids", "push_all", pinnedMsgId);
        }
        return this;
    }

    public RequestUpdateBuilder removePinnedMessagesIds(String... pinnedMessagesIds) {
        for (String pinnedMsgId : pinnedMessagesIds) {
            addRule("pinned_messages_ids", "pull_all", pinnedMsgId);
        }
        return this;
    }

}
