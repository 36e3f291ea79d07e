/*
 * Static factory for chat REST requests: each method builds a query object for dialogs, messages,
 * counts, occupants, search or notification settings and returns it as a Performer without
 * executing it, so the caller decides when and how it runs. Some methods also attach a request
 * builder, a result Bundle or a ParamDecorator to the query before returning it.
 */
package com.lorvevio.chat;

import android.os.Bundle;

import com.lorvevio.auth.session.BaseService;
import com.lorvevio.chat.decorator.ParamDecorator;
import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.model.LorvevioDialogType;
import com.lorvevio.chat.model.SearchChatEntity;
import com.lorvevio.chat.query.QueryCreateDialog;
import com.lorvevio.chat.query.QueryCreateMessage;
import com.lorvevio.chat.query.QueryDeleteDialog;
import com.lorvevio.chat.query.QueryDeleteDialogs;
import com.lorvevio.chat.query.QueryDeleteMessage;
import com.lorvevio.chat.query.QueryDeleteMessages;
import com.lorvevio.chat.query.QueryDialogNotifications;
import com.lorvevio.chat.query.QueryGetCountDialogs;
import com.lorvevio.chat.query.QueryGetCountMessage;
import com.lorvevio.chat.query.QueryGetDialog;
import com.lorvevio.chat.query.QueryGetDialogOccupants;
import com.lorvevio.chat.query.QueryGetDialogs;
import com.lorvevio.chat.query.QueryGetMessages;
import com.lorvevio.chat.query.QueryGetUnreadMessages;
import com.lorvevio.chat.query.QuerySearchChatEntities;
import com.lorvevio.chat.query.QuerySubscribeDialog;
import com.lorvevio.chat.query.QueryUnsubscribeDialog;
import com.lorvevio.chat.query.QueryUpdateDialog;
import com.lorvevio.chat.query.QueryUpdateMessage;
import com.lorvevio.chat.query.QueryUpdateMessages;
import com.lorvevio.chat.request.MessageUpdateBuilder;
import com.lorvevio.chat.request.SearchRequestBuilder;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.request.RequestGetBuilder;
import com.lorvevio.core.request.RequestUpdateBuilder;
import com.lorvevio.core.server.Performer;
import com.lorvevio.users.model.LorvevioUser;

import java.util.ArrayList;
import java.util.Set;

public class LorvevioRestChatService extends BaseService {
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private LorvevioRestChatService() {
    }

    /**
     * Read form of QueryDialogNotifications; updateDialogNotificationSending uses the two-argument
     * constructor to change the setting.
     */
    public static Performer<Boolean> checkIsDialogNotificationEnabled(String dialogId) {
        return new QueryDialogNotifications(dialogId);
    }

    /**
     * Create and update of dialogs are the only requests here that get a ParamDecorator attached.
     */
    public static Performer<LorvevioChatDialog> createChatDialog(LorvevioChatDialog chatDialog) {
        QueryCreateDialog queryCreateDialog = new QueryCreateDialog(chatDialog);
        queryCreateDialog.setAbsParamDecorator(new ParamDecorator());

        return queryCreateDialog;
    }

    public static Performer<LorvevioChatMessage> createMessage(LorvevioChatMessage chatMessage, boolean markable) {
        return new QueryCreateMessage(chatMessage, markable);
    }

    public static Performer<Void> deleteDialog(String dialogId, boolean force) {
        return new QueryDeleteDialog(dialogId, force);
    }

    /**
     * The Bundle is attached to the query, where its result handling can read it.
     */
    public static Performer<ArrayList<String>> deleteDialogs(StringifyArrayList<String> dialogsIds, boolean force, Bundle bundle) {
        QueryDeleteDialogs queryDeleteDialogs = new QueryDeleteDialogs(dialogsIds, force);
        queryDeleteDialogs.setBundle(bundle);

        return queryDeleteDialogs;
    }

    public static Performer<Void> deleteMessage(String messageId, boolean force) {
        return new QueryDeleteMessage(messageId, force);
    }

    /**
     * Same query as the Bundle overload, without attaching a Bundle.
     */
    public static Performer<ArrayList<String>> deleteMessages(Set<String> messageIds, boolean force) {
        return new QueryDeleteMessages(messageIds, force);
    }

    public static Performer<ArrayList<String>> deleteMessages(Set<String> messageIds, boolean force, Bundle bundle) {
        QueryDeleteMessages queryDeleteMessages = new QueryDeleteMessages(messageIds, force);
        queryDeleteMessages.setBundle(bundle);

        return queryDeleteMessages;
    }

    public static Performer<LorvevioChatDialog> getChatDialogById(String dialogId) {
        return new QueryGetDialog(dialogId);
    }

    /**
     * The dialog type goes to the query constructor, while filters and paging come from
     * requestBuilder.
     */
    public static Performer<ArrayList<LorvevioChatDialog>> getChatDialogs(LorvevioDialogType chatDialogType,
                                                                              RequestGetBuilder requestBuilder) {
        QueryGetDialogs queryGetDialogs = new QueryGetDialogs(chatDialogType);
        queryGetDialogs.setRequestBuilder(requestBuilder);

        return queryGetDialogs;
    }

    /**
     * Takes both a request builder for filters and a Bundle, unlike the single-dialog message
     * count.
     */
    public static Performer<Integer> getChatDialogsCount(RequestGetBuilder requestBuilder, Bundle bundle) {
        QueryGetCountDialogs queryCountDialogs = new QueryGetCountDialogs();
        queryCountDialogs.setRequestBuilder(requestBuilder);
        queryCountDialogs.setBundle(bundle);
        return queryCountDialogs;
    }

    public static Performer<ArrayList<LorvevioChatMessage>> getDialogMessages(LorvevioChatDialog chatDialog,
                                                                                  RequestGetBuilder requestBuilder) {
        QueryGetMessages queryGetMessages = new QueryGetMessages(chatDialog);
        queryGetMessages.setRequestBuilder(requestBuilder);
        return queryGetMessages;
    }

    /**
     * Unfiltered count for one dialog; the overload below adds a request builder.
     */
    public static Performer<Integer> getDialogMessagesCount(String dialogId) {
        return new QueryGetCountMessage(dialogId);
    }

    public static Performer<Integer> getDialogMessagesCount(String dialogId, RequestGetBuilder requestBuilder) {
        QueryGetCountMessage queryGetCountMessage = new QueryGetCountMessage(dialogId);
        queryGetCountMessage.setRequestBuilder(requestBuilder);
        return queryGetCountMessage;
    }

    public static Performer<ArrayList<LorvevioUser>> getPublicDialogOccupants(String dialogId, RequestGetBuilder requestBuilder) {
        QueryGetDialogOccupants queryGetDialogOccupants = new QueryGetDialogOccupants(dialogId);
        queryGetDialogOccupants.setRequestBuilder(requestBuilder);
        return queryGetDialogOccupants;
    }

    /**
     * Counts unread messages across the given dialog ids and attaches the Bundle to the query.
     */
    public static Performer<Integer> getTotalUnreadMessagesCount(Set<String> chatDialogsIds, Bundle bundle) {
        QueryGetUnreadMessages queryGetUnreadMessages = new QueryGetUnreadMessages(chatDialogsIds);
        queryGetUnreadMessages.setBundle(bundle);

        return queryGetUnreadMessages;
    }

    /**
     * Builds an update-messages query from the dialog id and message ids; no other update data is
     * passed.
     */
    public static Performer<Void> markMessagesAsRead(String dialogId, StringifyArrayList<String> messageIds) {
        return new QueryUpdateMessages(dialogId, messageIds);
    }

    public static Performer<SearchChatEntity> searchByText(String searchText, SearchRequestBuilder searchRequestBuilder) {
        return new QuerySearchChatEntities(searchText, searchRequestBuilder);
    }

    public static Performer<LorvevioChatDialog> subscribePublicDialog(String dialogId) {
        return new QuerySubscribeDialog(dialogId);
    }

    public static Performer<LorvevioChatDialog> unsubscribePublicDialog(String dialogId) {
        return new QueryUnsubscribeDialog(dialogId);
    }

    /**
     * The request builder is passed to the query constructor, not set afterwards as in the get
     * queries.
     */
    public static Performer<LorvevioChatDialog> updateChatDialog(LorvevioChatDialog chatDialog,
                                                                     RequestUpdateBuilder requestBuilder) {
        QueryUpdateDialog queryUpdateDialog = new QueryUpdateDialog(chatDialog, requestBuilder);
        queryUpdateDialog.setAbsParamDecorator(new ParamDecorator());
        return queryUpdateDialog;
    }

    public static Performer<Boolean> updateDialogNotificationSending(String dialogId, boolean sending) {
        return new QueryDialogNotifications(dialogId, sending);
    }

    /**
     * Single-message update described by messageUpdateBuilder, addressed by both dialog and
     * message id.
     */
    public static Performer<Void> updateMessage(String dialogId, String messageId, MessageUpdateBuilder messageUpdateBuilder) {
        return new QueryUpdateMessage(dialogId, messageId, messageUpdateBuilder);
    }
}
