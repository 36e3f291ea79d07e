/*
 * Checks that the SDK's session and sign-in calls, each run through CloudCalls.await, leave the
 * LorvevioSessionManager singleton in the state the app relies on. A created session's token and
 * user become the manager's, a sign-in fills the session parameters from the user passed in and
 * the server's answer, and a sign-out clears both the parameters and the active session. The ids,
 * logins and names asserted are the ones the tests expect the server to hold for each staff login.
 */
package com.lorvevio.auth.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.users.LorvevioUsers;
import com.lorvevio.users.model.LorvevioUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Sessions and sign-in against the cloud stand-in, through the SDK's own queries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionsTest {

    @Before
    public void setUp() {
        // Runs before every test so the SDK is initialised and the server is started before any
        // call below is made.
        CloudCalls.init();
    }

    @Test
    public void aSessionWithAUserIsCreatedKeptAndKnownToTheService() throws ResponseException {
        LorvevioUser user = new LorvevioUser("staff1", "YOUR_USER_PASSWORD");
        // await idles the main looper until the callback answers, so session is the callback's
        // result, not a pending value.
        LorvevioSession session = CloudCalls.await(LorvevioAuth.createSession(user));

        LorvevioSessionManager manager = LorvevioSessionManager.getInstance();
        assertEquals(1001, session.getUserId());
        // The token of the returned session must also be the one the manager now holds.
        assertEquals(session.getToken(), manager.getToken());
        assertTrue(manager.isValidActiveSession());
        assertEquals(1001, manager.getSessionParameters().getUserId());
        assertEquals("staff1", manager.getSessionParameters().getUserLogin());
        // and the service answers for it
        assertEquals(session.getToken(), CloudCalls.await(LorvevioAuth.getSession()).getToken());
    }

    @Test
    public void aStaffUserSignsInAndOut() throws ResponseException {
        // as the app's CallSetting signs its staff user in
        LorvevioUser user = new LorvevioUser();
        // The user is identified by id and email here, not by login, the way the app signs in.
        user.setId(1002);
        user.setPassword("YOUR_USER_PASSWORD");
        user.setEmail("staff2@hotel.example");

        LorvevioUser signedIn = CloudCalls.await(LorvevioUsers.signIn(user));
        LorvevioSessionManager manager = LorvevioSessionManager.getInstance();
        assertEquals(Integer.valueOf(1002), signedIn.getId());
        // Reads the user passed in, not signedIn: the test expects signIn to fill the full name
        // into the caller's own object.
        assertEquals("Staff Two", user.getFullName());
        assertEquals("staff2@hotel.example", manager.getSessionParameters().getUserEmail());
        // The password kept in the session parameters is the one the caller supplied.
        assertEquals("YOUR_USER_PASSWORD", manager.getSessionParameters().getUserPassword());

        CloudCalls.await(LorvevioUsers.signOut());
        // After signOut the manager keeps neither parameters nor a session.
        assertNull(manager.getSessionParameters());
        assertNull(manager.getActiveSession());
    }

    @Test
    public void aWrongPasswordReachesTheCallbackAsTheServersError() {
        try {
            // await rethrows the ResponseException the callback got, so the catch sees the
            // server's status and error list.
            CloudCalls.await(LorvevioUsers.signIn(new LorvevioUser("staff2", "not-the-password")));
            fail("signed in with a wrong password");
        } catch (ResponseException e) {
            assertEquals(401, e.getHttpStatusCode());
            assertEquals(Collections.singletonList("Unauthorized"), e.getErrors());
        }
    }
}
