/*
 * Keeps one SystemMessagesManager per connection in a map with weakly held connection keys;
 * getInstanceFor is synchronized on the class, so concurrent first calls for one connection cannot
 * create two managers.
 */
package com.lorvevio.chat;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The connection's manager of system messages (moduleIdentifier SystemNotifications); one per connection.
 */
public class SystemMessagesManager extends Manager {

    private static final Map<XMPPConnection, SystemMessagesManager> INSTANCES = new WeakHashMap<>();

    private SystemMessagesManager(XMPPConnection connection) {
        super(connection);
    }

    static synchronized SystemMessagesManager getInstanceFor(XMPPConnection connection) {
        SystemMessagesManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new SystemMessagesManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }
}
