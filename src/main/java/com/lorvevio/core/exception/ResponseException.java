package com.lorvevio.core.exception;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A failed REST call: the HTTP status (0 when no response arrived) and the error strings of the
 * server's body, or one local message.
 */
public class ResponseException extends Exception {

    private final int httpStatusCode;
    private final List<String> errors;

    public ResponseException(String message) {
        // Status 0 marks a local failure such as no response; the message becomes the only error.
        this(0, Collections.singletonList(message));
    }

    public ResponseException(List<String> errors) {
        this(0, errors);
    }

    public ResponseException(int httpStatusCode, List<String> errors) {
        // The message is the errors joined with ", ", e.g. ["a", "b"] gives "a, b".
        super(TextUtils.join(", ", errors));
        this.httpStatusCode = httpStatusCode;
        // Copied, so later changes to the caller's list leave errors unchanged.
        this.errors = new ArrayList<>(errors);
    }

    public List<String> getErrors() {
        return errors;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
