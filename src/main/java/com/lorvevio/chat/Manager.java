/*
 * Base for per-connection managers: it holds the connection only through a WeakReference, so
 * connection() returns null once that connection has been garbage-collected.
 */
package com.lorvevio.chat;

import java.lang.ref.WeakReference;

import org.jivesoftware.smack.XMPPConnection;

public abstract class Manager {

    final WeakReference<XMPPConnection> weakConnection;

    public Manager(XMPPConnection connection) {
        weakConnection = new WeakReference<XMPPConnection>(connection);
    }

    protected final XMPPConnection connection() {
        return weakConnection.get();
    }
}
