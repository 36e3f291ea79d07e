package com.lorvevio.users;

import android.os.Bundle;

import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.auth.session.BaseService;
import com.lorvevio.auth.session.QueryCreateUser;
import com.lorvevio.auth.session.QueryDeleteUser;
import com.lorvevio.auth.session.QuerySignIn;
import com.lorvevio.auth.session.QuerySignOut;
import com.lorvevio.auth.session.QueryUpdateUser;
import com.lorvevio.core.PerformerTaskWrapper;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.server.Performer;
import com.lorvevio.users.model.LorvevioAddressBookContact;
import com.lorvevio.users.model.LorvevioAddressBookResponse;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.query.QueryGetAddressBook;
import com.lorvevio.users.query.QueryGetRegisteredUsersFromAddressBook;
import com.lorvevio.users.query.QueryGetUser;
import com.lorvevio.users.query.QueryGetUsers;
import com.lorvevio.users.query.QueryGetUsersByParameters;
import com.lorvevio.users.query.QueryResetPassword;
import com.lorvevio.users.query.QueryUploadAddressBook;
import com.lorvevio.users.task.TaskEntitySignUpSignIn;
import com.lorvevio.users.task.TaskSyncSignUpSignIn;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Static facade over the user API: every method only builds and returns a Performer (a query or a
 * task) and never sends anything itself, so the caller decides when and how it runs.
 */
public class LorvevioUsers extends BaseService {

    /**
     * Filter prefixes handed to QueryGetUsersByParameters together with the criteria collection.
     * Each names a field type, a field name and the "in" operator, and ends in a space because the
     * values are appended after it.
     */
    private static final String FILTER_BY_IDS = "number id in ";
    private static final String FILTER_BY_LOGINS = "string login in ";
    private static final String FILTER_BY_EMAILS = "string email in ";
    private static final String FILTER_BY_PHONES = "string phone in ";
    private static final String FILTER_BY_FB_ID = "string facebook_id in ";
    private static final String FILTER_BY_TWITTER_ID = "string twitter_id in ";

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private LorvevioUsers() {

    }

    /**
     * Wraps the email in an otherwise empty user, because QueryResetPassword takes a user and not
     * a bare string.
     */
    public static Performer<Void> resetPassword(String email) {
        LorvevioUser user = new LorvevioUser();
        user.setEmail(email);

        return new QueryResetPassword(user);
    }


    /**
     * Create a new user
     *
     * @param user user'data
     * @return performer
     */
    public static Performer<LorvevioUser> signUp(LorvevioUser user) {
        return new QueryCreateUser(user);
    }

    /**
     * Create a new user
     *
     * @param user user'data
     * @return performer
     */
    public static Performer<LorvevioUser> signUpSignInTask(LorvevioUser user) {
        // Both tasks get the same user instance, and the wrapper below receives the sync task
        // first, then the entity task. Keep that argument order if either task type is changed.
        TaskEntitySignUpSignIn asyncTask = new TaskEntitySignUpSignIn(user);
        TaskSyncSignUpSignIn syncTask = new TaskSyncSignUpSignIn(user);

        return new PerformerTaskWrapper<>(syncTask, asyncTask);
    }

    /**
     * Update logged in user
     *
     * @param user user’s data
     * @return performer
     */
    public static Performer<LorvevioUser> updateUser(LorvevioUser user) {
        return new QueryUpdateUser(user);
    }

    /**
     * Delete a logged user
     *
     * @return performer
     */
    public static Performer<Void> deleteUser() {
        return new QueryDeleteUser();
    }

    /**
     * Create user session with login and password
     *
     * @param login    login
     * @param password password
     * @return Performer
     */
    public static Performer<LorvevioUser> signIn(String login, String password) {
        // Reuses the user-based overload, so login sign-in and email sign-in send the same kind of
        // query.
        LorvevioUser user = new LorvevioUser(login, password);
        return signIn(user);
    }

    /**
     * Sign in with parameters of user
     *
     * @param user User with login and password
     * @return Performer
     */
    public static Performer<LorvevioUser> signIn(LorvevioUser user) {
        return new QuerySignIn(user);
    }

    /**
     * provider is passed through as given, while signInUsingFirebase fixes it to
     * LorvevioProvider.FIREBASE_PHONE. In that call the token and the social id take the slots
     * of accessToken and accessTokenSecret.
     */
    public static Performer<LorvevioUser> signInUsingSocialProvider(String provider, String accessToken,
            String accessTokenSecret) {
        return new QuerySignIn(provider, accessToken, accessTokenSecret);
    }

    /**
     * Sign in with using Firebase Token Id and Social Id provider.
     *
     * @param providerToken Firebase token Id.
     * @param socialId      Social Id provider.
     * @return Performer Contains currently authorized User in case of success.
     */
    public static Performer<LorvevioUser> signInUsingFirebase(String providerToken, String socialId) {
        return new QuerySignIn(LorvevioProvider.FIREBASE_PHONE, providerToken, socialId);
    }

    public static Performer<LorvevioUser> signInByEmail(String email, String password) {
        // Only email and password are set, with no login. The query has to tell email sign-in from
        // login sign-in by which field is filled.
        LorvevioUser user = new LorvevioUser();
        user.setEmail(email);
        user.setPassword(password);
        return signIn(user);
    }

    /**
     * Destroy current session
     */
    public static Performer<Void> signOut() {
        return new QuerySignOut();
    }

    /**
     * Get all users paginated
     *
     * @param pagedBuilder - params for pagination users list
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsers(PagedRequestBuilder pagedBuilder) {
        return new QueryGetUsers(pagedBuilder);
    }

    /**
     * Same query as the overload above, plus caller-supplied extra parameters set on it before it
     * is returned. The other Bundle overloads below follow the same pattern.
     */
    public static Performer<ArrayList<LorvevioUser>> getUsers(PagedRequestBuilder pagedBuilder, Bundle params) {
        QueryGetUsers query = new QueryGetUsers(pagedBuilder);
        query.setBundle(params);
        return query;
    }

    /**
     * Get user with specified login
     *
     * @param login String login
     * @return Performer
     */
    public static Performer<LorvevioUser> getUserByLogin(String login) {
        LorvevioUser user = new LorvevioUser();
        user.setLogin(login);
        // Filter code 0 selects lookup by login, the only field set on this user.
        return getFilteredUser(user, QueryGetUser.BY_LOGIN);
    }

    /**
     * Get user with filter ID
     *
     * @param id user’s ID value
     * @return Performer
     */
    public static Performer<LorvevioUser> getUser(int id) {
        LorvevioUser user = new LorvevioUser();
        user.setId(id);
        // Uses the QueryGetUser constructor without a filter code, so the id set above drives the
        // lookup, not one of the getFilteredUser codes.
        return new QueryGetUser(user);
    }

    /**
     * Get a user by email
     *
     * @param email String user email
     * @return Performer
     */
    public static Performer<LorvevioUser> getUserByEmail(String email) {
        LorvevioUser user = new LorvevioUser();
        user.setEmail(email);
        // Filter code 1 selects lookup by email.
        return getFilteredUser(user, QueryGetUser.BY_EMAIL);
    }

    /**
     * Get a user by External id
     *
     * @param externalId String user external id
     * @return Performer
     */
    public static Performer<LorvevioUser> getUserByExternalId(String externalId) {
        LorvevioUser user = new LorvevioUser();
        user.setExternalId(externalId);
        // Filter code 4 selects lookup by external id.
        return getFilteredUser(user, QueryGetUser.BY_EXTERNAL_ID);
    }

    /**
     * Get a user by facebook ID
     *
     * @param facebookId String user facebook ID
     * @return Performer
     */
    public static Performer<LorvevioUser> getUserByFacebookId(String facebookId) {
        LorvevioUser user = new LorvevioUser();
        user.setFacebookId(facebookId);
        // Filter code 2 selects lookup by Facebook ID.
        return getFilteredUser(user, QueryGetUser.BY_FACEBOOK_ID);
    }

    /**
     * Get a user by Twitter ID
     *
     * @param twitterId String user Twitter ID
     * @return Performer
     */
    public static Performer<LorvevioUser> getUserByTwitterId(String twitterId) {
        LorvevioUser user = new LorvevioUser();
        user.setTwitterId(twitterId);
        // Filter code 3 selects lookup by Twitter ID.
        return getFilteredUser(user, QueryGetUser.BY_TWITTER_ID);
    }

    // filterType: 0 login, 1 email, 2 facebook id, 3 twitter id, 4 external id
    private static Performer<LorvevioUser> getFilteredUser(LorvevioUser user, int filterType) {
        return new QueryGetUser(user, filterType);
    }

    /**
     * Get all users with specified tags
     *
     * @param tags         Collection of tags
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByTags(
            Collection<String> tags,
            PagedRequestBuilder pagedBuilder) {

        return new QueryGetUsers(tags, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByTags(
            Collection<String> tags, PagedRequestBuilder pagedBuilder,
            Bundle params) {

        QueryGetUsers query = new QueryGetUsers(tags, pagedBuilder);
        query.setBundle(params);
        return query;
    }

    /**
     * Get all users with specified full name
     *
     * @param fullName     String full name
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByFullName(String fullName,
            PagedRequestBuilder pagedBuilder) {
        return new QueryGetUsers(fullName, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByFullName(String fullName,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        QueryGetUsers query = new QueryGetUsers(fullName, pagedBuilder);
        query.setBundle(params);
        return query;
    }


    /**
     * Get users with specified IDs
     *
     * @param ids          Collection of filtered IDs.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByIDs(Collection<Integer> ids,
            PagedRequestBuilder pagedBuilder) {
        // IDs use the "number" prefix. All the other list filters use "string", so IDs are
        // compared as numbers on the server.
        return getUsersByFilter(ids, FILTER_BY_IDS, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByIDs(Collection<Integer> ids,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(ids, FILTER_BY_IDS, pagedBuilder, params);
    }

    /**
     * Get users with specified Logins
     *
     * @param logins       Collection of filtered Logins.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByLogins(Collection<String> logins,
            PagedRequestBuilder pagedBuilder) {
        return getUsersByFilter(logins, FILTER_BY_LOGINS, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByLogins(Collection<String> logins,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(logins, FILTER_BY_LOGINS, pagedBuilder, params);
    }

    /**
     * Get users with specified Emails
     *
     * @param emails       Collection of filtered Emails.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByEmails(Collection<String> emails,
            PagedRequestBuilder pagedBuilder) {
        return getUsersByFilter(emails, FILTER_BY_EMAILS, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByEmails(Collection<String> emails,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(emails, FILTER_BY_EMAILS, pagedBuilder, params);
    }

    /**
     * Get users with specified Phone Numbers
     *
     * @param phoneNumbers Collection of filtered Phone Numbers.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByPhoneNumbers(
            Collection<String> phoneNumbers,
            PagedRequestBuilder pagedBuilder) {
        return getUsersByFilter(phoneNumbers, FILTER_BY_PHONES, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByPhoneNumbers(
            Collection<String> phoneNumbers,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(phoneNumbers, FILTER_BY_PHONES, pagedBuilder, params);
    }

    /**
     * Get users with specified Facebook IDs
     *
     * @param facebookIds  Collection of filtered Facebook IDs.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByFacebookId(
            Collection<String> facebookIds, PagedRequestBuilder pagedBuilder) {
        return getUsersByFilter(facebookIds, FILTER_BY_FB_ID, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByFacebookId(
            Collection<String> facebookIds, PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(facebookIds, FILTER_BY_FB_ID, pagedBuilder, params);
    }

    /**
     * Get users with specified Twitter IDs
     *
     * @param twitterIds   Collection of filtered Twitter IDs.
     * @param pagedBuilder Use for automatic pagination
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByTwitterId(
            Collection<String> twitterIds, PagedRequestBuilder pagedBuilder) {
        return getUsersByFilter(twitterIds, FILTER_BY_TWITTER_ID, pagedBuilder);
    }

    public static Performer<ArrayList<LorvevioUser>> getUsersByTwitterId(
            Collection<String> twitterIds, PagedRequestBuilder pagedBuilder, Bundle params) {
        return getUsersByFilter(twitterIds, FILTER_BY_TWITTER_ID, pagedBuilder, params);
    }

    /**
     * Get all users by filter paginated
     *
     * @param pagedBuilder - params for pagination users list
     * @return Performer
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByFilter(Collection<?> criteriasList,
            String filter,
            PagedRequestBuilder pagedBuilder) {
        return new QueryGetUsersByParameters(criteriasList, filter, pagedBuilder);
    }

    /**
     * Builds the query through the concrete type so the bundle can be set before it is returned.
     */
    public static Performer<ArrayList<LorvevioUser>> getUsersByFilter(Collection<?> criteriasList,
            String filter,
            PagedRequestBuilder pagedBuilder, Bundle params) {
        QueryGetUsersByParameters query = new QueryGetUsersByParameters(criteriasList, filter, pagedBuilder);
        query.setBundle(params);
        return query;
    }


    /**
     * Takes the same udid as the two address book calls below.
     */
    public static Performer<ArrayList<LorvevioUser>> getRegisteredUsersFromAddressBook(String udid,
            boolean isCompact) {
        return new QueryGetRegisteredUsersFromAddressBook(udid, isCompact);
    }

    /**
     * The force flag is passed through unchanged to QueryUploadAddressBook.
     */
    public static Performer<LorvevioAddressBookResponse> uploadAddressBook(
            ArrayList<LorvevioAddressBookContact> contacts, String udid,
            boolean force) {
        return new QueryUploadAddressBook(contacts, udid, force);
    }

    /**
     * Reads the address book stored for the given udid. That udid should match the one used when
     * uploading.
     */
    public static Performer<ArrayList<LorvevioAddressBookContact>> getAddressBook(String udid) {
        return new QueryGetAddressBook(udid);
    }

    public static Performer<Void> deleteByExternalId(String externalId) {
        LorvevioUser user = new LorvevioUser();
        user.setExternalId(externalId);
        // The user carries only the external id, unlike deleteUser(), which takes no user.
        return new QueryDeleteUser(user, QueryDeleteUser.BY_EXTERNAL_USER_ID);
    }
}
