package com.lorvevio.core;

/**
 * NOTHING keeps logs off the console, DEBUG prints them.
 */
public enum LogLevel {
    /**
     * Don't print logs to console
     */
    NOTHING("nothing"),
    /**
     * Print debug logs to console
     */
    DEBUG("debug");

    private String caption;

    LogLevel(String caption) {
        this.caption = caption;
    }

}
