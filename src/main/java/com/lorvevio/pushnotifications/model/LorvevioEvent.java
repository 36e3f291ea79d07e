/*
 * Holds a push event as Gson-mapped fields and prepares its message for sending. getMessageEncoded
 * Base64-encodes the plain text, while getGCMMessage and getAPNSMessage first wrap it in a data or
 * aps JSON object; all three share encode. Recipients are the userIds list and the three tag lists
 * in tagsQuery, which the getUserTags getters return directly so callers can add to them.
 */
package com.lorvevio.pushnotifications.model;

import android.util.Base64;

import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.model.LorvevioEntity;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;

/**
 * A push event: a message for users chosen by id or by tags. The message is kept as text and sent
 * Base64-encoded; for a GCM or APNS push type it is first wrapped in that service's payload.
 */
public class LorvevioEvent extends LorvevioEntity {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("active")
    private Boolean active;

    @SerializedName("notification_type")
    private LorvevioNotificationType notificationType;

    @SerializedName("environment")
    private LorvevioEnvironment environment;

    @SerializedName("event_type")
    private LorvevioEventType type;

    @SerializedName("push_type")
    private LorvevioPushType pushType;

    @SerializedName("message")
    private String message;

    /**
     * Unix times in seconds.
     */
    @SerializedName("date")
    private Long date;

    @SerializedName("end_date")
    private Long endDate;

    /**
     * Seconds between two sends.
     */
    @SerializedName("period")
    private Integer period;

    /**
     * Starts as an empty list rather than null, so a new event's getter gives a list to add to.
     * setUserIds replaces the list instance.
     */
    @SerializedName("user_ids")
    private StringifyArrayList<Integer> userIds = new StringifyArrayList<>();

    /**
     * Created here so that getUserTagsAll, getUserTagsAny and getUserTagsExclude have lists to
     * return on an event built with a constructor.
     */
    @SerializedName("tags_query")
    private LorvevioTagsQuery tagsQuery = new LorvevioTagsQuery();

    public LorvevioEvent() {
    }

    public LorvevioEvent(Integer id) {
        this.id = id;
    }

    public String getAPNSMessage() {
        // Example: message "hi" gives the JSON {"aps":{"alert":"hi"}} before encoding. Unlike
        // getMessageEncoded, this method returns a string even when the message is null.
        JsonObject alert = new JsonObject();
        alert.addProperty("alert", message);
        JsonObject payload = new JsonObject();
        payload.add("aps", alert);
        return encode(payload.toString());
    }

    public Long getDate() {
        return date;
    }

    public Long getEndDate() {
        return endDate;
    }

    public LorvevioEnvironment getEnvironment() {
        return environment;
    }

    public String getGCMMessage() {
        // Example: message "hi" becomes {"data":{"message":"hi"}}, which is then Base64-encoded.
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject payload = new JsonObject();
        payload.add("data", data);
        return encode(payload.toString());
    }

    public Integer getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageEncoded() {
        // A null message gives null. Otherwise the raw text, not a service payload, is encoded.
        return message == null ? null : encode(message);
    }

    public String getName() {
        return name;
    }

    public LorvevioNotificationType getNotificationType() {
        return notificationType;
    }

    public Integer getPeriod() {
        return period;
    }

    public LorvevioPushType getPushType() {
        return pushType;
    }

    public LorvevioEventType getType() {
        return type;
    }

    public StringifyArrayList<Integer> getUserIds() {
        return userIds;
    }

    public StringifyArrayList<String> getUserTagsAll() {
        // Returns the live list inside tagsQuery, so adding to it changes which users the event
        // targets.
        return tagsQuery.all;
    }

    public StringifyArrayList<String> getUserTagsAny() {
        return tagsQuery.any;
    }

    public StringifyArrayList<String> getUserTagsExclude() {
        return tagsQuery.exclude;
    }

    public Boolean isActive() {
        return active;
    }

    public void setEnvironment(LorvevioEnvironment environment) {
        this.environment = environment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationType(LorvevioNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public void setUserIds(StringifyArrayList<Integer> userIds) {
        this.userIds = userIds;
    }

    private static String encode(String text) {
        // Encodes the UTF-8 bytes. NO_WRAP keeps the Base64 on one line, without the line breaks
        // Android's Base64 adds by default.
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }
}
