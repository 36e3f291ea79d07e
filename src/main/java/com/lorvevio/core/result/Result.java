package com.lorvevio.core.result;

import com.lorvevio.core.rest.RestResponse;

/**
 * What a parser needs to know about a response body before reading it.
 */
public class Result {

    private final boolean array;

    public Result(RestResponse response) {
        // Only the first non-blank character is checked, so an empty body is not an array.
        this.array = response.getRawBody().trim().startsWith("[");
    }

    /**
     * True when the JSON root is an array.
     */
    public boolean isArray() {
        return array;
    }
}
