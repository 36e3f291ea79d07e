/*
 * Checks LorvevioRestChatService calls for dialogs and their messages, each run through
 * CloudCalls.await so results and ResponseExceptions come back to the test thread. setUp
 * initialises the SDK and creates a REST session for staff1, so every call acts as that user until
 * a test switches users with signIn. The tests cover a dialog's create, list, update and delete
 * cycle, the unread count and history seen by a message's recipient, and a text search made while
 * the default time zone is away from UTC.
 */
package com.lorvevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.model.LorvevioDialogType;
import com.lorvevio.chat.model.SearchChatEntity;
import com.lorvevio.chat.request.DialogRequestBuilder;
import com.lorvevio.chat.request.MessageGetBuilder;
import com.lorvevio.chat.request.SearchRequestBuilder;
import com.lorvevio.chat.utils.DialogUtils;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.users.model.LorvevioUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

/** Dialogs and their history through the SDK's chat REST calls against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RestChatServiceTest {

    @Before
    public void setUp() throws ResponseException {
        CloudCalls.init();
        // The session created here is the one every call uses until a test calls signIn again.
        signIn("staff1");
    }

    @Test
    public void aDialogIsCreatedListedUpdatedAndDeleted() throws ResponseException {
        // Only 1002 is listed, yet the update below expects 1001, the creator, as the first
        // occupant.
        LorvevioChatDialog created = CloudCalls.await(LorvevioRestChatService.createChatDialog(
                DialogUtils.buildDialog("Housekeeping", LorvevioDialogType.GROUP, Collections.singletonList(1002))));

        ArrayList<LorvevioChatDialog> groups = CloudCalls.await(LorvevioRestChatService.getChatDialogs(LorvevioDialogType.GROUP, null));
        // The list may also hold dialogs from other tests, so only the new dialog's presence is
        // checked.
        assertTrue(groups.stream().anyMatch(dialog -> dialog.getDialogId().equals(created.getDialogId())));

        // The new name travels on the dialog object, while the added occupant travels in the
        // builder; updateChatDialog sends both.
        created.setName("Housekeeping, 2nd floor");
        DialogRequestBuilder builder = new DialogRequestBuilder();
        builder.addUsers(1003);
        LorvevioChatDialog updated = CloudCalls.await(LorvevioRestChatService.updateChatDialog(created, builder));
        assertEquals("Housekeeping, 2nd floor", updated.getName());
        assertEquals(Arrays.asList(1001, 1002, 1003), updated.getOccupants());

        CloudCalls.await(LorvevioRestChatService.deleteDialog(created.getDialogId(), true));
        try {
            CloudCalls.await(LorvevioRestChatService.getChatDialogById(created.getDialogId()));
            fail("the deleted dialog is still there");
        } catch (ResponseException e) {
            // Once deleted, fetching the dialog by id must fail with 404.
            assertEquals(404, e.getHttpStatusCode());
        }
    }

    @Test
    public void aMessageIsInTheHistoryAndUnreadForTheOtherUserUntilMarkedRead() throws ResponseException {
        // A private dialog between staff1 and 1002.
        LorvevioChatDialog dialog = CloudCalls.await(LorvevioRestChatService.createChatDialog(DialogUtils.buildPrivateDialog(1002)));
        LorvevioChatMessage message = new LorvevioChatMessage();
        message.setDialogId(dialog.getDialogId());
        message.setBody("Guest in 204 asks for a late checkout");
        message.getProperties().put("room", "204");
        LorvevioChatMessage sent = CloudCalls.await(LorvevioRestChatService.createMessage(message, false));
        // In a private dialog the recipient is the other occupant, 1002.
        assertEquals(Integer.valueOf(1002), sent.getRecipientId());

        // Switches the session to staff2 so the unread counts are seen from the recipient's side.
        signIn("staff2");
        Bundle perDialog = new Bundle();
        Set<String> ids = Collections.singleton(dialog.getDialogId());
        // The bundle receives a count per dialog, keyed by dialog id, beside the returned total.
        assertEquals(Integer.valueOf(1), CloudCalls.await(LorvevioRestChatService.getTotalUnreadMessagesCount(ids, perDialog)));
        assertEquals(1, perDialog.getInt(dialog.getDialogId()));
        // markAsRead(false) keeps this read from clearing the unread count, so the count only
        // drops to 0 after markMessagesAsRead.
        LorvevioChatMessage read = CloudCalls.await(LorvevioRestChatService.getDialogMessages(dialog,
                new MessageGetBuilder().markAsRead(false))).get(0);
        assertEquals("Guest in 204 asks for a late checkout", read.getBody());
        assertEquals("204", read.getProperties().get("room"));

        CloudCalls.await(LorvevioRestChatService.markMessagesAsRead(dialog.getDialogId(), null));
        // A null bundle is accepted when only the total is wanted.
        assertEquals(Integer.valueOf(0), CloudCalls.await(LorvevioRestChatService.getTotalUnreadMessagesCount(ids, null)));
    }

    @Test
    public void aSearchWithinTheLastHourFindsTheMessageOnADeviceOutsideUtc() throws ResponseException {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is ahead of UTC, so a date range computed in local time would miss the message;
        // the finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            LorvevioChatDialog dialog = CloudCalls.await(LorvevioRestChatService.createChatDialog(
                    DialogUtils.buildDialog("Linen", LorvevioDialogType.GROUP, Collections.singletonList(1003))));
            LorvevioChatMessage message = new LorvevioChatMessage();
            message.setDialogId(dialog.getDialogId());
            message.setBody("Spare pillows for 305");
            CloudCalls.await(LorvevioRestChatService.createMessage(message, false));

            // dates in epoch seconds, as the setters ask
            long now = System.currentTimeMillis() / 1000;
            SearchRequestBuilder builder = new SearchRequestBuilder();
            // One hour back to one minute ahead; with now 1,700,000,000 the range runs from
            // 1,699,996,400 to 1,700,000,060.
            builder.setStartDate(now - 3600);
            builder.setEndDate(now + 60);
            // The query is lower case while the body starts with a capital, so a match relies on a
            // case-insensitive search.
            SearchChatEntity found = CloudCalls.await(LorvevioRestChatService.searchByText("spare pillows", builder));
            assertTrue(found.getMessages().stream().anyMatch(m -> "Spare pillows for 305".equals(m.getBody())));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Creates a REST session for the login with the shared password, replacing the current one.
     */
    private static void signIn(String login) throws ResponseException {
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser(login, "YOUR_USER_PASSWORD")));
    }
}
