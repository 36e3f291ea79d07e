package com.lorvevio.core;

/**
 * HTTP verb of a REST call; HTTPTask sends name() as the request method.
 */
public enum RestMethod {
    /**
     * HTTPTask sends name(), so renaming a constant changes the verb sent.
     */
    GET,
    POST,
    PUT,
    DELETE
}
