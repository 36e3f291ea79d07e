package com.lorvevio.chat.connections;

/**
 * What a chat connection built by a fabric offers beyond XMPP itself.
 */
public interface ChatConnectionExtensionAble {

    /**
     * Whether sent stanzas are acknowledged (XEP-0198), so sent messages can be tracked.
     */
    boolean isSupportStreamManagement();

    /**
     * Whether the chat service may reconnect the connection after it drops.
     */
    boolean isSupportReconnection();
}
