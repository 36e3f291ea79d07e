package com.lorvevio.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.auth.session.LorvevioUserSessionDetails;
import com.lorvevio.core.parser.DirectListParser;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserPaged;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A paged query and a plain list query read their lists from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListQueriesTest {

    /** Users page by page, as the users module lists them. */
    static class UsersPage extends PagedQuery<LorvevioUser> {
        UsersPage(PagedRequestBuilder builder) {
            setRequestBuilder(builder);
            getParser().setDeserializer(LorvevioUserPaged.class);
        }

        @Override
        public String getUrl() {
            return buildQueryUrl("users");
        }
    }

    /** The signed-in user's sessions, a plain JSON list. */
    static class UserSessions extends ListEntityQuery<LorvevioUserSessionDetails> {
        UserSessions() {
            DirectListParser<LorvevioUserSessionDetails> parser = new DirectListParser<>(this);
            parser.setDeserializer(new TypeToken<ArrayList<LorvevioUserSessionDetails>>() {}.getType());
            setParser(parser);
        }

        @Override
        public String getUrl() {
            return buildQueryUrl("session", "list");
        }
    }

    @Test
    public void pagedAndListQueriesParseTheirLists() throws Exception {
        CloudCalls.init();

        ArrayList<LorvevioUser> users = CloudCalls.await(new UsersPage(new PagedRequestBuilder(1, 2)));
        assertEquals(2, users.size());
        assertEquals(Integer.valueOf(1001), users.get(0).getId());
        assertEquals("staff2@hotel.example", users.get(1).getEmail());

        // other tests may have signed staff3 in before: count this test's second session only
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff3", "YOUR_USER_PASSWORD")));
        int before = CloudCalls.await(new UserSessions()).size();
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff3", "YOUR_USER_PASSWORD")));
        ArrayList<LorvevioUserSessionDetails> sessions = CloudCalls.await(new UserSessions());
        assertEquals(before + 1, sessions.size());
        assertNotEquals(sessions.get(0).getSessionId(), sessions.get(sessions.size() - 1).getSessionId());
    }
}
