/*
 * Exercises the users facade with nobody signed in beforehand; each test creates the user it acts
 * as. The first test signs up a user with tags added to the request bundle and finds it by login
 * and by tag. It then signs in as that user, updates its full name, deletes it and expects 404.
 * The second test signs up and signs in with an external id in one step, uploads a two-contact
 * address book, and sees that only one contact is a registered user. It then deletes itself by
 * external id.
 */
package com.lorvevio.users;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.users.model.LorvevioAddressBookContact;
import com.lorvevio.users.model.LorvevioUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The users facade against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsersTest {

    @Before
    public void setUp() {
        // Only init runs here; each test signs up its own user and signs in as that user itself.
        CloudCalls.init();
    }

    @Test
    public void aUserSignsUpIsFoundByLoginAndTagsIsUpdatedAndDeleted() throws ResponseException {
        LorvevioUser user = new LorvevioUser("porter", "porter-password", "porter@hotel.example");
        user.setFullName("Night Porter");
        // The cast gives access to setBundle and fails at run time if signUp returns another kind
        // of performer.
        JsonQuery<LorvevioUser> signUp = (JsonQuery<LorvevioUser>) LorvevioUsers.signUp(user);
        Bundle tags = new Bundle();
        // Tags are sent as a form field holding a comma-separated list, which gives the user the
        // tags porters and night.
        tags.putString("user[tag_list]", "porters,night");
        signUp.setBundle(tags);
        Integer id = CloudCalls.await(signUp).getId();
        // The passed-in user now carries the returned id, so signUp fills in the object it was
        // given.
        assertEquals(id, user.getId());

        assertEquals(id, CloudCalls.await(LorvevioUsers.getUserByLogin("porter")).getId());
        // Looks up the single tag night, page 1 of up to 10. Exactly one match means no other user
        // carries that tag.
        ArrayList<LorvevioUser> night = CloudCalls.await(LorvevioUsers.getUsersByTags(Collections.singletonList("night"), new PagedRequestBuilder(1, 10)));
        assertEquals(1, night.size());
        assertEquals("porter@hotel.example", night.get(0).getEmail());

        // deleteUser takes no user, so the test signs in as the new user before updating and
        // deleting it.
        CloudCalls.await(LorvevioUsers.signIn("porter", "porter-password"));
        user.setFullName("Night Porter, East Wing");
        assertEquals("Night Porter, East Wing", CloudCalls.await(LorvevioUsers.updateUser(user)).getFullName());

        CloudCalls.await(LorvevioUsers.deleteUser());
        // The id kept from sign-up now answers 404.
        assertEquals(404, CloudCalls.refused(LorvevioUsers.getUser(id)).getHttpStatusCode());
    }

    @Test
    public void aNewUserFindsTheStaffInItsAddressBookThenDeletesItselfByExternalId() throws ResponseException {
        LorvevioUser maid = new LorvevioUser("maid", "maid-password");
        maid.setExternalId("HR-17");
        // signUpSignInTask both creates the user and signs in, so the session holds the new user
        // without a separate signIn.
        LorvevioUser user = CloudCalls.await(LorvevioUsers.signUpSignInTask(maid));
        // The cast to int makes both sides compare as numbers rather than an Integer against an
        // int.
        assertEquals((int) user.getId(), LorvevioSessionManager.getInstance().getSessionParameters().getUserId());

        LorvevioAddressBookContact staff = new LorvevioAddressBookContact();
        staff.setName("Front desk");
        staff.setPhone("+15550102");
        LorvevioAddressBookContact stranger = new LorvevioAddressBookContact();
        stranger.setName("Guest");
        stranger.setPhone("+15550199");
        // Of these two contacts, only the first phone is expected to belong to a registered user.
        ArrayList<LorvevioAddressBookContact> contacts = new ArrayList<>(Arrays.asList(staff, stranger));
        // Uploads under device id phone-1 with false as the last argument; both contacts are
        // reported created.
        assertEquals(2, CloudCalls.await(LorvevioUsers.uploadAddressBook(contacts, "phone-1", false)).getCreatedCount());

        assertEquals(2, CloudCalls.await(LorvevioUsers.getAddressBook("phone-1")).size());
        // Only one contact matches a registered user, with login staff2, so that phone number must
        // belong to staff2 on the server.
        ArrayList<LorvevioUser> registered = CloudCalls.await(LorvevioUsers.getRegisteredUsersFromAddressBook("phone-1", false));
        assertEquals(1, registered.size());
        assertEquals("staff2", registered.get(0).getLogin());

        // After deletion by external id, a lookup by the same external id answers 404.
        CloudCalls.await(LorvevioUsers.deleteByExternalId("HR-17"));
        assertEquals(404, CloudCalls.refused(LorvevioUsers.getUserByExternalId("HR-17")).getHttpStatusCode());
    }
}
