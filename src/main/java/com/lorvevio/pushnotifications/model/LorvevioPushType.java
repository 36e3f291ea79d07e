/*
 * Fixed set of push service kinds, with no fields or behaviour.
 */
package com.lorvevio.pushnotifications.model;

public enum LorvevioPushType {

    APNS,
    MPNS,
    GCM,
    BBPS,
    APNS_VOIP;
}
