package com.lorvevio.core.request;

/**
 * Rules of a read: filters such as created_at[gt]=... sent with a GET.
 */
public class RequestGetBuilder extends RequestBuilder {
}
