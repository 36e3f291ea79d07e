/*
 * Checked exception for service-level failures that carries only a message.
 */
package com.lorvevio.core.exception;

public class BaseServiceException extends Exception {

    public BaseServiceException(String message) {
        super(message);
    }
}
