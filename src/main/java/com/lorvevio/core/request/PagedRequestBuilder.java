package com.lorvevio.core.request;

/**
 * Which page of a list to read: page (from 1) and per_page. Without them the service's defaults
 * apply.
 */
public class PagedRequestBuilder extends RequestBuilder {

    public PagedRequestBuilder() {
    }

    public PagedRequestBuilder(int page, int perPage) {
        addRule("page", page);
        addRule("per_page", perPage);
    }
}
