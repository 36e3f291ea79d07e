package com.lorvevio.core.helper;

import java.io.File;
import java.net.URLConnection;

public class ContentType {

    /**
     * MIME type guessed from the file name's extension, e.g. "image/png" for a.png; null when the
     * extension is unknown.
     */
    public static String getContentType(File file) {
        // Only the name is read, so the file need not exist.
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}
