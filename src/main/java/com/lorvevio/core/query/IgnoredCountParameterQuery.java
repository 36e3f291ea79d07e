package com.lorvevio.core.query;

import com.lorvevio.core.rest.RestRequest;

/**
 * A list query that takes the rules of a RequestGetBuilder but never sends count, which would make
 * the service answer with the number of items instead of the items. T is the full result type.
 */
public class IgnoredCountParameterQuery<T> extends JsonQuery<T> {

    private static final String COUNT = "count";

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // Removed after the base parameters are filled, so neither the builder nor the bundle can
        // send count.
        request.getParameters().remove(COUNT);
    }
}
