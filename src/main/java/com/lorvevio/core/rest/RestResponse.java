package com.lorvevio.core.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The outcome of a request: status and body of the response, or the IOException that
 * kept a response from arriving (status 0, empty body).
 */
public class RestResponse {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int statusCode;
    private final byte[] body;
    private final IOException exception;

    public RestResponse(IHttpResponse response) {
        this.statusCode = response.getStatusCode();
        // The array is kept as given, without copying.
        this.body = response.getBody();
        this.exception = null;
    }

    public RestResponse(IOException exception) {
        // Status 0 marks a failure with no response, so isSuccess is false.
        this.statusCode = 0;
        this.body = new byte[0];
        this.exception = exception;
    }

    public IOException getException() {
        return exception;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }

    public String getRawBody() {
        // Always decoded as UTF-8, whatever charset the response declared.
        return new String(body, UTF_8);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        // Only 2xx counts as success; 3xx, 4xx and 5xx do not.
        return statusCode >= 200 && statusCode < 300;
    }
}
