package com.lorvevio.core.request;

/**
 * Which page of a list to read: page (from 1) and per_page.
 */
public class PagedRequestBuilder extends RequestBuilder {

    public PagedRequestBuilder(int page, int perPage) {
        // Sent as two rules in this order; page counts from 1.
        addRule("page", page);
        addRule("per_page", perPage);
    }
}
