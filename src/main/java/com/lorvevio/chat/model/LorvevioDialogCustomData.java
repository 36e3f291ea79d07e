package com.lorvevio.chat.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dialog's custom data: the class it belongs to on the service and its fields.
 */
public class LorvevioDialogCustomData implements Serializable {

    private String className;
    /**
     * Final and insertion-ordered, so getFields always returns this same map and fields keep the
     * order callers put them in.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The live map: callers put their fields into it.
     */
    public Map<String, Object> getFields() {
        return fields;
    }
}
