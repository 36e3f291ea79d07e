package com.lorvevio.core;

/**
 * Mechanism to use to store user's data on device
 */
public enum StoringMechanism {
    /** Use secured storage mechanism */
    SECURED,
    /** Use unsecured storage mechanism */
    UNSECURED
}
