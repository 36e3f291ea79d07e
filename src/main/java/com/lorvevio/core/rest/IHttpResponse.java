package com.lorvevio.core.rest;

import java.util.List;
import java.util.Map;

/**
 * What an executed HTTP exchange gives back.
 */
public interface IHttpResponse {

    int getStatusCode();

    Map<String, List<String>> getHeaders();

    byte[] getBody();
}
