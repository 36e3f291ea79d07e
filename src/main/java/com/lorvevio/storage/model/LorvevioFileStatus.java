package com.lorvevio.storage.model;

/**
 * Whether a file's content has been uploaded and declared; the caption is the wire value.
 */
public enum LorvevioFileStatus {

    /**
     * The caption is the wire value, so renaming one changes what the server sees, not just a
     * label.
     */
    COMPLETE("complete"),
    UNCOMPLETE("uncomplete");

    private final String caption;

    LorvevioFileStatus(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
