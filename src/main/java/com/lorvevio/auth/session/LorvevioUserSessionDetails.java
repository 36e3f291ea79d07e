/*
 * Models one user session read from JSON, with Gson mapping the snake_case keys onto the fields,
 * and is Serializable so instances can be passed whole. Identity is the session id alone, because
 * equals and hashCode both use only sessionId. Two objects that differ in ip or lastActivity
 * therefore still count as the same session in sets and maps. copyFieldsTo overwrites another
 * instance with this one's values through its setters.
 */
package com.lorvevio.auth.session;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class LorvevioUserSessionDetails implements Serializable {

    @SerializedName("session_id")
    private Integer sessionId;

    @SerializedName("ip")
    private String ip;

    @SerializedName("user_agent")
    private String userAgent;

    @SerializedName("location")
    private String location;

    @SerializedName("last_activity")
    private Date lastActivity;

    /**
     * A null target is skipped silently, and lastActivity is handed over by reference, so both
     * objects then share one Date instance.
     */
    public void copyFieldsTo(LorvevioUserSessionDetails details) {
        if (details != null) {
            details.setSessionId(sessionId);
            details.setIP(ip);
            details.setUserAgent(userAgent);
            details.setLocation(location);
            details.setLastActivity(lastActivity);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        LorvevioUserSessionDetails that = (LorvevioUserSessionDetails) o;

        return sessionId.equals(that.sessionId);
    }

    public String getIP() {
        return ip;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public String getLocation() {
        return location;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    public void setIP(String value) {
        this.ip = value;
    }

    public void setLastActivity(Date value) {
        this.lastActivity = value;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public void setSessionId(Integer value) {
        this.sessionId = value;
    }

    public void setUserAgent(String value) {
        this.userAgent = value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LorvevioUserSessionDetails{");
        sb.append("sessionId='").append(sessionId).append('\'');
        sb.append(", ip=").append(ip);
        sb.append(", userAgent=").append(userAgent);
        sb.append(", location=").append(location);
        sb.append(", lastActivity=").append(lastActivity);
        // The trailing newline makes sessions logged one after another print one per line.
        sb.append('}').append("\n");
        return sb.toString();
    }
}
