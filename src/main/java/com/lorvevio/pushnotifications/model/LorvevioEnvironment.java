package com.lorvevio.pushnotifications.model;

/**
 * The push environment of a subscription or an event. The caption, in lower case, is the wire
 * value and the toString(); the manifest's ENVIRONMENT meta-data names the constant.
 */
public enum LorvevioEnvironment {

    /**
     * The manifest gives the constant name, not the caption, so renaming a constant changes what
     * it must hold.
     */
    DEVELOPMENT("development"),
    PRODUCTION("production");

    private final String caption;

    LorvevioEnvironment(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        // Returns the caption, so string concatenation yields the wire value.
        return caption;
    }
}
