/*
 * Shared string keys for push handling: the push token path, message field names, event names, and
 * parameter names for registering a push token and device.
 */
package com.lorvevio.pushnotifications;

public class PushKeys {

    public static String pushTokensPath = "push_tokens";

    public static String from = "from";
    public static String message = "message";
    public static String messageId = "message_id";
    public static String dialogId = "dialog_id";
    public static String userId = "user_id";

    public static String newPushEvent = "new-push-event";
    public static String networkChanged = "network_changed";

    /**
     * These names use the nested key[subkey] form, grouping values under push_token and device.
     */
    public static String pushTokenEnvironment = "push_token[environment]";
    public static String pushTokenClientIdentificationSequence = "push_token[client_identification_sequence]";
    public static String devicePlatform = "device[platform]";
    public static String deviceUdid = "device[udid]";
}
