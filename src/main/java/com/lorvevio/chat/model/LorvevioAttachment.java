/*
 * Holds one attachment's fields. Gson fills them through the SerializedName annotations, and
 * setAttribute sets them one by one from XML attributes; the getters expose them for writing.
 * Strings stay null and numbers 0 when unset.
 */
package com.lorvevio.chat.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A file or location attached to a chat message. The same names serve the service's JSON and the
 * attributes of an attachment in a message's extraParams.
 */
public class LorvevioAttachment implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private String url;

    @SerializedName("name")
    private String name;

    /**
     * The hyphenated name matches the XML attribute that ChatMessageExtension writes, so JSON and
     * XML share one spelling.
     */
    @SerializedName("content-type")
    private String contentType;

    @SerializedName("size")
    private long size;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("duration")
    private int duration;

    @SerializedName("data")
    private String data;

    public String getContentType() {
        return contentType;
    }

    public String getData() {
        return data;
    }

    public int getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Sets the field an XML attribute names; numbers that do not parse are left at 0.
     */
    void setAttribute(String name, String value) {
        // Unknown attribute names hit the default branch and are dropped without error.
        switch (name) {
            case "id": id = value; break;
            case "type": type = value; break;
            case "url": url = value; break;
            case "name": this.name = value; break;
            case "content-type": contentType = value; break;
            case "data": data = value; break;
            // Values parse as double and are then cast, so "12.7" gives 12. Values past int range
            // become Integer.MAX_VALUE for width, height and duration.
            case "size": size = (long) number(value); break;
            case "width": width = (int) number(value); break;
            case "height": height = (int) number(value); break;
            case "duration": duration = (int) number(value); break;
            default: break;
        }
    }

    /**
     * Only NumberFormatException maps to 0; a null value is not covered by this catch.
     */
    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
