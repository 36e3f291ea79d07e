/*
 * Classifies incoming Smack messages by the "moduleIdentifier" property of their "extraParams"
 * extension in the "jabber:client" namespace. isCallNotification matches "WebRTCVideoChat" and
 * isSystemNotification matches "SystemNotifications"; a missing extension or property gives false.
 */
package com.lorvevio.chat.utils;

import com.lorvevio.chat.model.ChatMessageExtension;

import org.jivesoftware.smack.packet.Message;

import java.util.Map;

public class MessagesUtils {

    public static boolean isCallNotification(Message message) {
        ChatMessageExtension chatMessageExtension = message.getExtension("extraParams", "jabber:client");
        if (chatMessageExtension != null) {
            Map<?, ?> properties = chatMessageExtension.getProperties();
            // The cast assumes a String value; any other type throws ClassCastException.
            String moduleIdentifier = (String) properties.get("moduleIdentifier");
            // equals is case-sensitive, so "webrtcvideochat" gives false.
            if (moduleIdentifier != null && moduleIdentifier.equals("WebRTCVideoChat")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSystemNotification(Message message) {
        ChatMessageExtension chatMessageExtension = message.getExtension("extraParams", "jabber:client");
        if (chatMessageExtension != null) {
            Map<?, ?> properties = chatMessageExtension.getProperties();
            String moduleIdentifier = (String) properties.get("moduleIdentifier");
            if (moduleIdentifier != null && moduleIdentifier.equals("SystemNotifications")) {
                return true;
            }
        }

        return false;
    }
}
