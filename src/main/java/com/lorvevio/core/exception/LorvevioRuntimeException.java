/*
 * Unchecked exception carrying only a message, so it needs no throws clause.
 */
package com.lorvevio.core.exception;

public class LorvevioRuntimeException extends RuntimeException {

    public LorvevioRuntimeException(String message) {
        super(message);
    }
}
