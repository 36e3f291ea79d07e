package com.lorvevio.pushnotifications.model;

/**
 * When an event is sent; the caption is the wire value and the toString().
 */
public enum LorvevioEventType {

    ONE_SHOT("one_shot");

    private final String caption;

    LorvevioEventType(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        // Returns the caption, so string concatenation gives one_shot rather than ONE_SHOT.
        return caption;
    }
}
