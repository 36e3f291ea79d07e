package com.lorvevio.core.parser;

import android.os.Bundle;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;

import java.io.InputStream;

/**
 * Gives the response body as a stream of bytes, unread.
 */
public class ParserDownloadFile extends JsonParser<InputStream> {

    public ParserDownloadFile(JsonQuery query) {
        super(query);
    }

    @Override
    public InputStream parse(RestResponse response, Bundle additional) {
        // Returned unread; no deserializer is used, so none needs to be set.
        return response.getInputStream();
    }
}
