/*
 * Recognises specific server errors by combining an HTTP status with the text in a
 * ResponseException's error list.
 */
package com.lorvevio.core;

import com.lorvevio.core.exception.ResponseException;

public class Utils {
    public static boolean isAuthenticationDataError(ResponseException exception) {
        return exception.getHttpStatusCode() == 422 && Utils.isExactError(exception, "Bad Authentication data");
    }

    public static boolean isUnauthorizedError(ResponseException exception) {
        return exception.getHttpStatusCode() == 401 && Utils.isExactError(exception, "Unauthorized");
    }

    public static boolean isExactError(ResponseException exception, String error) {
        // Substring match, not equality: an error "Bad Authentication data supplied" matches "Bad
        // Authentication data", and an empty list gives false.
        for (String errorInException : exception.getErrors()) {
            if (errorInException.contains(error)) {
                return true;
            }
        }
        return false;
    }
}
