/*
 * Runs one RestRequest as a blocking HttpURLConnection exchange and keeps its status code and body
 * for getStatusCode and getBody. executeTask puts the parameters in the address or in the body,
 * writes any multipart body through a counting stream, then reads the whole response into memory,
 * whether it is a normal answer or an error. Upload and download progress both go through
 * reportProgress and share lastProgress, so the callback must be set before executeTask. Until
 * executeTask finishes, the status is 0 and the body is empty.
 */
package com.lorvevio.core.rest;

import com.lorvevio.core.LorvevioHttpConnectionConfig;
import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.request.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * Sends one RestRequest over HttpURLConnection, with the timeouts and proxy of
 * LorvevioHttpConnectionConfig, and keeps the response.
 */
public class HTTPTask implements IHttpResponse {

    private final RestRequest request;
    private LorvevioProgressCallback progressCallback;

    private int statusCode;
    private byte[] body = new byte[0];
    /**
     * -1 matches no percentage, so the first report, even 0, reaches the callback. The value is
     * not reset between upload and download.
     */
    private int lastProgress = -1;

    public HTTPTask(RestRequest request) {
        this.request = request;
    }

    /**
     * GET and DELETE carry the parameters in the query string, POST and PUT in a form body; a
     * multipart body replaces the parameters. Progress (0-100) covers the upload of a multipart body
     * and the download of a response whose length is known.
     */
    public void executeTask() throws IOException {
        RestMethod method = request.getMethod();
        MultipartEntity multipart = request.getMultiPartRest();
        String params = multipart == null ? request.getParamsString() : "";
        boolean paramsInBody = method == RestMethod.POST || method == RestMethod.PUT;

        String url = request.getUrl();
        if (!paramsInBody && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
        URL address = new URL(url);
        Proxy proxy = LorvevioHttpConnectionConfig.getProxy();
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? address.openConnection() : address.openConnection(proxy));
        try {
            connection.setConnectTimeout(LorvevioHttpConnectionConfig.getConnectTimeout());
            connection.setReadTimeout(LorvevioHttpConnectionConfig.getReadTimeout());
            // The enum constant's name is used as the HTTP verb, so it has to read as a verb such
            // as GET or PUT.
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (multipart != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", multipart.getContentType());
                // Fixed-length mode needs the exact byte count before anything is written, and
                // headers have to be set before getOutputStream connects.
                connection.setFixedLengthStreamingMode(multipart.getContentLength());
                OutputStream out = new ProgressOutputStream(connection.getOutputStream(), multipart.getContentLength());
                multipart.writeTo(out);
                out.close();
            } else if (paramsInBody) {
                // Buffered, not streamed: in streaming mode HttpURLConnection loses the body of a
                // 401 answer, which carries the service's error.
                byte[] form = params.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                out.close();
            }

            statusCode = connection.getResponseCode();
            // Bodies of 4xx and 5xx answers come from the error stream, which may be null. In that
            // case read returns an empty body.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = read(in, connection.getContentLength());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setProgressCallback(LorvevioProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    private byte[] read(InputStream in, long length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // Percent is measured against the Content-Length. When that is -1 (unknown),
                // reportProgress skips the report.
                reportProgress(out.size(), length);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private void reportProgress(long done, long total) {
        if (progressCallback == null || total <= 0) {
            return;
        }
        // Long arithmetic with integer division: 4096 of 16384 bytes gives 409600 / 16384 = 25.
        // Using long keeps done * 100 from overflowing on large bodies.
        int progress = (int) (done * 100 / total);
        if (progress != lastProgress) {
            lastProgress = progress;
            progressCallback.onProgressUpdate(progress);
        }
    }

    /**
     * FilterOutputStream's own array write passes bytes on one at a time through write(int).
     * Overriding it sends whole buffers on and counts them, and write(int) routes single bytes
     * through the same counting path.
     */
    private class ProgressOutputStream extends FilterOutputStream {
        private final long total;
        private long written;

        ProgressOutputStream(OutputStream out, long total) {
            super(out);
            this.total = total;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
            written += count;
            reportProgress(written, total);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }
    }
}
