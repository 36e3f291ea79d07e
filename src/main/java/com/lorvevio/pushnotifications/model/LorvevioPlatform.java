package com.lorvevio.pushnotifications.model;

/**
 * The platform of a subscribed device; the caption is its name on the wire.
 */
public enum LorvevioPlatform {

    /**
     * There is no toString override, so toString gives ANDROID; use getCaption for the wire value.
     */
    ANDROID("android");

    private final String caption;

    LorvevioPlatform(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
