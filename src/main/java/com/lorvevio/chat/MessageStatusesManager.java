/*
 * Keeps one MessageStatusesManager per connection in a map whose connection keys are held weakly;
 * getInstanceFor hands back the manager already mapped to the connection or creates and records
 * one.
 */
package com.lorvevio.chat;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The connection's manager of message statuses; one per connection.
 */
public class MessageStatusesManager extends Manager {

    private static final Map<XMPPConnection, MessageStatusesManager> INSTANCES = new WeakHashMap<>();

    private MessageStatusesManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Synchronized on the class, so two threads asking for a new connection's manager at the same
     * moment get the same instance.
     */
    static synchronized MessageStatusesManager getInstanceFor(XMPPConnection connection) {
        MessageStatusesManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new MessageStatusesManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }
}
