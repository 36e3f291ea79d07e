/*
 * Static helper that writes one field through reflection, lifting the access check first.
 */
package com.lorvevio.videochat.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Writes the field, private or not.
     */
    public static void setObjectField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            // The checked access error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
