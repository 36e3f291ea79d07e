package com.lorvevio.chat.connections;

import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * Builds the chat service's connection from a configuration builder. The connection it builds
 * implements ChatConnectionExtensionAble.
 *
 * @param <T> the connection type
 * @param <B> the builder, which also carries the chat service's own settings
 */
public abstract class AbstractChatConnectionFabric<T extends AbstractXMPPConnection, B extends TcpConfigurationBuilder> {

    protected final B configurationBuilder;

    protected AbstractChatConnectionFabric(B configurationBuilder) {
        this.configurationBuilder = configurationBuilder;
    }

    /**
     * The builder itself, not a copy. The TCP fabric reads it at build time, so changes apply to
     * connections built afterwards.
     */
    public B getConfigurationBuilder() {
        return configurationBuilder;
    }

    public abstract T buildChatConnection();
}
