/*
 * Provider name strings; LorvevioAuth.createSessionUsingFirebase passes FIREBASE_PHONE.
 */
package com.lorvevio.auth.model;

public class LorvevioProvider {
    public static String FACEBOOK = "facebook";
    public static String TWITTER = "twitter";
    public static String FIREBASE_PHONE = "firebase_phone";
}
