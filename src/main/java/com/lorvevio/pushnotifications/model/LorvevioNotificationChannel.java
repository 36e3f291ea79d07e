package com.lorvevio.pushnotifications.model;

/**
 * The channel a subscription receives pushes on; the caption is the wire value and the toString().
 */
public enum LorvevioNotificationChannel {

    /**
     * Wire values are lower case, so the constant name alone would not match them.
     */
    PULL("pull"),
    GCM("gcm");

    private final String caption;

    LorvevioNotificationChannel(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
