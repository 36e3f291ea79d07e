package com.lorvevio.core.rest;

/**
 * What an executed HTTP exchange gives back.
 */
public interface IHttpResponse {

    int getStatusCode();

    /**
     * In HTTPTask this is never null; an empty array stands for no body.
     */
    byte[] getBody();
}
