package com.lorvevio.core;

/**
 * Plain constants; renaming one changes the string used by name() and valueOf().
 */
public enum SubscribePushStrategy {
    /**
     * Always subscribe on push notifications to own device
     */
    ALWAYS,
    /**
     * Never subscribe on push notifications to own device
     */
    NEVER,
    /**
     * Subscribe/unsubscribe on push notifications manually
     */
    MANUAL
}
