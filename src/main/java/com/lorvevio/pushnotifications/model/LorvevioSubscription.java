/*
 * Models a push subscription as Gson maps it, linking an id, a notification channel and a device.
 * It also keeps three extra fields for device udid, environment and registration id. Constructors
 * give an empty instance for Gson, one keyed by channel and one keyed by id, and copyFieldsTo
 * moves the mapped fields onto another instance.
 */
package com.lorvevio.pushnotifications.model;

import com.google.gson.annotations.SerializedName;

public class LorvevioSubscription{

    @SerializedName("notification_channel")
    LorvevioNotificationChannel notificationChannel;

    @SerializedName("id")
    Integer id;

    @SerializedName("device")
    LorvevioDevice device;

    /**
     * These three fields carry no SerializedName, so Gson uses their field names. Both
     * copyFieldsTo and toString leave them out.
     */
    private String deviceUdid;
    private LorvevioEnvironment environment;
    private String registrationID;

    public LorvevioSubscription() {
    }

    public LorvevioSubscription(LorvevioNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public LorvevioSubscription(Integer id) {
        this.id = id;
    }

    /**
     * Copies only id, channel and device, sharing the same channel and device objects. The target
     * keeps its own udid, environment and registration id.
     */
    public void copyFieldsTo(LorvevioSubscription subscription) {
        subscription.setId(this.id);
        subscription.setNotificationChannel(this.notificationChannel);
        subscription.setDevice(this.device);
    }


    public LorvevioDevice getDevice() {
        return device;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public LorvevioEnvironment getEnvironment() {
        return environment;
    }

    public Integer getId() {
        return id;
    }

    public LorvevioNotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setDevice(LorvevioDevice device) {
        this.device = device;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public void setEnvironment(LorvevioEnvironment environment) {
        this.environment = environment;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNotificationChannel(LorvevioNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    /**
     * Ends with a newline, unlike the other model classes' toString.
     */
    @Override
    public String toString() {
        return "LorvevioSubscription{" +
                "id=" + id +
                ", notificationChannel=" + notificationChannel +
                ", device=" + device +
                "}\n";
    }

}
