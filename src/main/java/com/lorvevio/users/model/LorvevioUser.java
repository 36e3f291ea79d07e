/*
 * Holds a user's profile as Gson maps it to and from the service's JSON, with each serialized
 * field under its listed key. The password is transient, so Gson neither writes nor fills it; it
 * lives only on the local object for requests that send it. copyFieldsTo merges a reply's values
 * into an object the caller already holds.
 */
package com.lorvevio.users.model;

import com.lorvevio.core.model.LorvevioEntity;
import com.google.gson.annotations.SerializedName;

/**
 * A user of the service. The password is only ever sent, never read from a reply, so it is not
 * part of the JSON form.
 */
public class LorvevioUser extends LorvevioEntity {

    /**
     * Boxed, so an id missing from a reply stays null instead of reading as 0.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("email")
    private String email;

    @SerializedName("login")
    private String login;

    @SerializedName("external_user_id")
    private String externalId;

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("twitter_id")
    private String twitterId;

    private transient String password;

    public LorvevioUser() {
    }

    public LorvevioUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Delegates so that login and password are set as in the two-argument constructor, then adds
     * the email.
     */
    public LorvevioUser(String login, String password, String email) {
        this(login, password);
        this.email = email;
    }

    /**
     * Copies the server's fields; the target keeps its own password.
     */
    @Override
    public void copyFieldsTo(LorvevioEntity entity) {
        super.copyFieldsTo(entity);
        // Throws ClassCastException if the target is not a LorvevioUser.
        LorvevioUser user = (LorvevioUser) entity;
        // Every listed field is copied even when it is null here, so a null in this object clears
        // the target's value.
        user.setId(id);
        user.setFullName(fullName);
        user.setEmail(email);
        user.setLogin(login);
        user.setExternalId(externalId);
        user.setFacebookId(facebookId);
        user.setTwitterId(twitterId);
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }
}
