/*
 * Builds a multipart/form-data body as a list of byte blocks and files, then measures it and
 * writes it. addParam and addFilePart append parts, getContentType and getContentLength describe
 * the finished body, and writeTo sends every part followed by the closing boundary line.
 * getContentLength and writeTo walk the same list and both add closing(), so they agree as long as
 * nothing is added and no file changes size between the two calls.
 */
package com.lorvevio.core.request;

import com.lorvevio.core.helper.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data body: text fields and files, written in the order they were added. Files
 * are streamed from disk when the body is written.
 */
public class MultipartEntity {

    private static final String LINE_END = "\r\n";

    /**
     * Each instance gets its own random boundary, so the body must be sent with the getContentType
     * of this same instance.
     */
    private final String boundary = "lorvevio-" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Each item is a byte[] or a File.
     */
    private final List<Object> parts = new ArrayList<>();

    public void addParam(Map<String, Object> params) throws UnsupportedEncodingException {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // The value is joined in as text, so a null value is written as "null". Each field
            // block is "--boundary", the disposition line, a blank line, the value and CRLF.
            parts.add(bytes("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                    + param.getValue() + LINE_END));
        }
    }

    public void addFilePart(String name, File file) throws UnsupportedEncodingException {
        String contentType = ContentType.getContentType(file);
        parts.add(bytes("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_END + LINE_END));
        // A file part is three items: its header bytes, then the File itself (read only in
        // writeTo), then the CRLF that ends it.
        parts.add(file);
        parts.add(bytes(LINE_END));
    }

    public long getContentLength() throws UnsupportedEncodingException {
        long length = closing().length;
        for (Object part : parts) {
            // Lengths count bytes, not characters, because bytes() encoded the text as UTF-8. A
            // file counts by File.length() at the time of this call.
            length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        }
        return length;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (Object part : parts) {
            if (part instanceof File) {
                InputStream in = new FileInputStream((File) part);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write((byte[]) part);
            }
        }
        out.write(closing());
    }

    private byte[] closing() throws UnsupportedEncodingException {
        return bytes("--" + boundary + "--" + LINE_END);
    }

    private static byte[] bytes(String text) throws UnsupportedEncodingException {
        return text.getBytes("UTF-8");
    }
}
