package com.lorvevio.chat.model;

/**
 * A dialog's kind and its code on the service: 1 public group, 2 group, 3 private.
 */
public enum LorvevioDialogType {
    PUBLIC_GROUP(1),
    GROUP(2),
    PRIVATE(3);

    private final int code;

    LorvevioDialogType(int code) {
        this.code = code;
    }

    /**
     * Null for an unknown code.
     */
    public static LorvevioDialogType parseByCode(int code) {
        for (LorvevioDialogType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // An unknown code yields null rather than an exception, so callers must check for null.
        return null;
    }

    public int getCode() {
        return code;
    }
}
