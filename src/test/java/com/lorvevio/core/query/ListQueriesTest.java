/*
 * Reads a page of users and the plain list of a user's sessions through CloudCalls.await and
 * checks that both lists parse. The user page asks for page 1 with 2 per page, so exactly the
 * first two users in the server's order are expected.
 */
package com.lorvevio.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.auth.session.LorvevioUserSessionDetails;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.users.LorvevioUsers;
import com.lorvevio.users.model.LorvevioUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A page of users and the plain list of the user's sessions, read from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListQueriesTest {

    @Test
    public void pagedAndListQueriesParseTheirLists() throws Exception {
        CloudCalls.init();

        // PagedRequestBuilder(1, 2) asks for page 1 with 2 entries per page.
        ArrayList<LorvevioUser> users = CloudCalls.await(LorvevioUsers.getUsers(new PagedRequestBuilder(1, 2)));
        assertEquals(2, users.size());
        assertEquals(Integer.valueOf(1001), users.get(0).getId());
        assertEquals("staff2@hotel.example", users.get(1).getEmail());

        // other tests may have signed staff3 in before: count this test's second session only
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff3", "YOUR_USER_PASSWORD")));
        // The count before the second session is the baseline, so earlier sessions do not matter.
        int before = CloudCalls.await(LorvevioAuth.getUserSessions()).size();
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff3", "YOUR_USER_PASSWORD")));
        ArrayList<LorvevioUserSessionDetails> sessions = CloudCalls.await(LorvevioAuth.getUserSessions());
        assertEquals(before + 1, sessions.size());
        // The first and last sessions must be distinct, as the second createSession adds a new
        // one.
        assertNotEquals(sessions.get(0).getSessionId(), sessions.get(sessions.size() - 1).getSessionId());
    }
}
