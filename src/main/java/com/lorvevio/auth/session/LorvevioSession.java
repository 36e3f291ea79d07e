/*
 * Session record mapped by Gson from JSON keys, holding the auth token, its expiry and identifying
 * numbers. It can check whether its token is still valid and copy its fields into another session.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.model.LorvevioEntity;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LorvevioSession extends LorvevioEntity {

    @SerializedName("token")
    private String token;

    @SerializedName("application_id")
    private Integer appId;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("device_id")
    private Integer deviceId;

    @SerializedName("ts")
    private Integer timestamp;

    @SerializedName("nonce")
    private Integer nonce;

    @SerializedName("token_expiration_date")
    protected Date tokenExpirationDate;

    /**
     * Casts the target to LorvevioSession, so passing any other entity subclass throws
     * ClassCastException; tokenExpirationDate is not copied.
     */
    @Override
    public void copyFieldsTo(LorvevioEntity entity) {
        super.copyFieldsTo(entity);
        LorvevioSession lorvevioSession = (LorvevioSession) entity;

        lorvevioSession.setToken(token);
        lorvevioSession.setAppId(appId);
        lorvevioSession.setUserId(userId);
        lorvevioSession.setDeviceId(deviceId);
        lorvevioSession.setTimestamp(timestamp);
        lorvevioSession.setNonce(nonce);
    }

    public Integer getAppId() {
        return appId;
    }

    /**
     * Unboxes deviceId into a long, so calling this while it is null throws NullPointerException;
     * getNonce and getTimestamp unbox the same way.
     */
    public long getDeviceId() {
        return deviceId;
    }

    public int getNonce() {
        return nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public Date getTokenExpirationDate() {
        return tokenExpirationDate;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The token is valid only when both a token and an expiry are set and the expiry is strictly
     * after the current clock time; an expiry equal to now counts as expired.
     */
    public boolean isValidToken() {
        return token != null && tokenExpirationDate != null && tokenExpirationDate.after(new Date());
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setNonce(Integer nonce) {
        this.nonce = nonce;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Package-private, so only code in this package, such as the session manager, can set the
     * expiry.
     */
    void setTokenExpirationDate(Date tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Leaves out the expiry date and ends the text with a newline.
     */
    @Override
    public String toString() {
        return "LorvevioSession{" +
                "token='" + token + '\'' +
                ", appId=" + appId +
                ", userId=" + userId +
                ", deviceId=" + deviceId +
                ", timestamp=" + timestamp +
                ", nonce=" + nonce +
                '}' + '\n';
    }
}
