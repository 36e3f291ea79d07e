/*
 * Builds chat dialog objects from user lists or IDs, choosing PRIVATE for one occupant and GROUP
 * otherwise. The varargs buildDialog names a group by joining the users' display names and
 * collects their IDs through getUserIds. It then passes these to the three-argument buildDialog,
 * which only sets fields on a new dialog.
 */
package com.lorvevio.chat.utils;

import android.text.TextUtils;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioDialogType;
import com.lorvevio.users.model.LorvevioUser;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    private static final String DEFAULT_CHAT_NAME_SEPARATOR = ", ";

    public static LorvevioChatDialog buildDialog(String name, LorvevioDialogType type, List<Integer> occupantsIds) {
        LorvevioChatDialog chatDialog = new LorvevioChatDialog();
        chatDialog.setName(name);
        chatDialog.setType(type);
        chatDialog.setOccupantsIds(occupantsIds);
        return chatDialog;
    }


    /**
     * Throws IllegalArgumentException for zero users; one user gives a PRIVATE dialog with no
     * name, and more than one gives a GROUP dialog named after them.
     */
    public static LorvevioChatDialog buildDialog(LorvevioUser... users) {
        if (users.length < 1) {
            throw new IllegalArgumentException("Users array can't be empty");
        }

        LorvevioChatDialog chatDialog = null;

        if (users.length > 1) {
            String name = createChatNameFromUserList(users);
            chatDialog = DialogUtils.buildDialog(name, LorvevioDialogType.GROUP, getUserIds(users));
        } else if (users.length == 1) {
            chatDialog = DialogUtils.buildDialog(null, LorvevioDialogType.PRIVATE, getUserIds(users));
        }

        return chatDialog;
    }


    public static LorvevioChatDialog buildPrivateDialog(int opponentId) {
        List<Integer> occupantsIds = new ArrayList<>();
        occupantsIds.add(opponentId);
        return DialogUtils.buildDialog(null, LorvevioDialogType.PRIVATE, occupantsIds);
    }


    /**
     * Joins each user's full name, or the ID when the name is empty, with ", ": users "Ann" and an
     * unnamed user with ID 7 give "Ann, 7".
     */
    public static String createChatNameFromUserList(LorvevioUser... users) {
        String result = "";

        for (LorvevioUser user : users) {
            // The separator goes before every name except the first, which is detected by the
            // result still being empty.
            String userName = result.equals("") ? "" : DEFAULT_CHAT_NAME_SEPARATOR;
            userName += TextUtils.isEmpty(user.getFullName()) ? String.valueOf(user.getId()) : user.getFullName();
            result += userName;
        }

        return result;
    }


    public static List<Integer> getUserIds(List<LorvevioUser> users) {
        List<Integer> userIds = new ArrayList<>();

        // Keeps the input order and any duplicate IDs.
        for (LorvevioUser user : users) {
            userIds.add(user.getId());
        }

        return userIds;
    }


    public static List<Integer> getUserIds(LorvevioUser... users) {
        List<Integer> userIds = new ArrayList<>();

        for (LorvevioUser user : users) {
            userIds.add(user.getId());
        }

        return userIds;
    }


    /**
     * Unlike the static builders, this leaves the name unset and treats any size other than one,
     * including an empty list, as GROUP.
     */
    public LorvevioChatDialog newDialog(List<LorvevioUser> users) {
        LorvevioChatDialog chatDialog = new LorvevioChatDialog();
        LorvevioDialogType chatDialogType = users.size() == 1
                ? LorvevioDialogType.PRIVATE : LorvevioDialogType.GROUP;

        chatDialog.setType(chatDialogType);
        chatDialog.setOccupantsIds(getUserIds(users));

        return chatDialog;
    }
}
