package com.lorvevio.core.helper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits an address with query arguments, such as a file's upload params
 * "https://host/bucket?key=a&policy=b", into its endpoint and its decoded arguments.
 */
public class URLUtils {

    public static Map<String, Object> parse(URI uri) throws UnsupportedEncodingException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // The query is taken raw, so each key and value is decoded exactly once, after splitting
        // on & and =.
        String query = uri.getRawQuery();
        if (query == null) {
            return arguments;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            // A pair without = maps its key to "", e.g. "a&b=1" gives a="" and b="1".
            String value = index < 0 ? "" : pair.substring(index + 1);
            // A repeated key keeps its last value; URLDecoder also turns + into a space.
            arguments.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return arguments;
    }

    /**
     * The address without its query, e.g. "https://host/bucket" for "https://host/bucket?key=a".
     */
    public static String getEndpointFromStringParams(String params) {
        int index = params.indexOf('?');
        return index < 0 ? params : params.substring(0, index);
    }
}
