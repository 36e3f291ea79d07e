/*
 * Holds everything HTTPTask needs for one request and turns the parameters into a form-encoded
 * string. The getters hand out the live header, parameter and pair collections, so callers fill
 * them in place. Insertion-ordered maps keep headers and parameters in the order they were added.
 */
package com.lorvevio.core.rest;

import android.util.Pair;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.request.MultipartEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request as a query describes it: address, verb, headers, parameters (a map, plus pairs
 * for keys that repeat), an optional multipart body and a progress callback.
 */
public class RestRequest {

    private String url;
    /**
     * GET unless setMethod is called.
     */
    private RestMethod method = RestMethod.GET;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Unlike the map, pairs may repeat a key: ids[]=1 and ids[]=2 are both kept.
     */
    private final List<Pair<String, Object>> pairParameters = new ArrayList<>();
    private MultipartEntity multiPartRest;
    private LorvevioProgressCallback progressCallback;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RestMethod getMethod() {
        return method;
    }

    public MultipartEntity getMultiPartRest() {
        return multiPartRest;
    }

    public List<Pair<String, Object>> getPairParameters() {
        return pairParameters;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * The map parameters, then the pair parameters, form-encoded, e.g. "user%5Blogin%5D=a&force=1".
     */
    public String getParamsString() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            appendParam(builder, entry.getKey(), entry.getValue());
        }
        // Pairs come after all map entries. For example, map {force:1} with pairs ("ids[]",1) and
        // ("ids[]",2) gives "force=1&ids%5B%5D=1&ids%5B%5D=2".
        for (Pair<String, Object> pair : pairParameters) {
            appendParam(builder, pair.first, pair.second);
        }
        return builder.toString();
    }

    public LorvevioProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(RestMethod method) {
        this.method = method;
    }

    public void setMultiPartRest(MultipartEntity multiPartRest) {
        this.multiPartRest = multiPartRest;
    }

    public void setProgressCallback(LorvevioProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private static void appendParam(StringBuilder builder, String key, Object value) throws UnsupportedEncodingException {
        // The separator goes only between parameters, so the string never starts or ends with '&'
        // and is empty when there are no parameters.
        if (builder.length() > 0) {
            builder.append('&');
        }
        // Key and value are encoded separately, so a '=' or '&' inside them cannot split the pair.
        // A null value is sent as "null", and URLEncoder turns spaces into '+'.
        builder.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }
}
