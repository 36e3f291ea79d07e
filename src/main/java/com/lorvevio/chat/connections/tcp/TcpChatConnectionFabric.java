/*
 * Turns a TcpConfigurationBuilder into a TcpChatConnection. buildChatConnection reads the chat
 * domain, prepares a LorvevioSocketFactory from the builder's keep-alive and timeout, builds the
 * Smack TCP configuration, then applies the stream management settings to the new connection. The
 * connection records whether stream management was requested, which isSupportStreamManagement
 * reports.
 */
package com.lorvevio.chat.connections.tcp;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.chat.Consts;
import com.lorvevio.chat.LorvevioChatService;
import com.lorvevio.chat.connections.AbstractChatConnectionFabric;
import com.lorvevio.chat.connections.ChatConnectionExtensionAble;
import com.lorvevio.chat.socket.LorvevioSocketFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Builds the chat's XMPP connection over TCP to the chat domain LorvevioSettings names, on port
 * 5222, with the builder's socket, TLS and stream management settings.
 */
public class TcpChatConnectionFabric extends AbstractChatConnectionFabric<TcpChatConnectionFabric.TcpChatConnection, TcpConfigurationBuilder> {

    public TcpChatConnectionFabric(TcpConfigurationBuilder configurationBuilder) {
        super(configurationBuilder);
    }

    /**
     * The chat domain is resolved here, by the system's resolver, and the connection goes to that
     * address: left to itself Smack would look the domain's SRV records up on DNS servers.
     */
    @Override
    public TcpChatConnection buildChatConnection() {
        String domain = LorvevioSettings.getInstance().getChatEndpoint();
        LorvevioSocketFactory socketFactory = new LorvevioSocketFactory();
        socketFactory.setKeepAlive(configurationBuilder.isKeepAlive());
        // setSocketTimeOut is called only when the builder was given a timeout.
        if (configurationBuilder.getSocketTimeout() != null) {
            socketFactory.setSocketTimeOut(configurationBuilder.getSocketTimeout());
        }
        XMPPTCPConnectionConfiguration configuration;
        try {
            // InetAddress.getByName does the lookup on the calling thread and blocks until it
            // answers.
            configuration = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(domain)
                    .setHostAddress(InetAddress.getByName(domain))
                    .setPort(Consts.SECURED_TCP_PORT)
                    .setSecurityMode(configurationBuilder.isUseTls()
                            ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled)
                    .setSocketFactory(socketFactory)
                    .setConnectTimeout((int) LorvevioChatService.getDefaultConnectionTimeout())
                    .build();
        } catch (XmppStringprepException | UnknownHostException e) {
            // A domain failing stringprep and a host that cannot be resolved both become this
            // unchecked exception, so callers see no checked exception.
            throw new IllegalStateException("The chat endpoint " + domain + " cannot be reached", e);
        }

        // The flag goes to both places: the constructor keeps it for isSupportStreamManagement,
        // the setter tells Smack to use it.
        TcpChatConnection connection = new TcpChatConnection(configuration, configurationBuilder.isUseStreamManagement());
        connection.setUseStreamManagement(configurationBuilder.isUseStreamManagement());
        connection.setUseStreamManagementResumption(configurationBuilder.isUseStreamManagementResumption());
        // Only a positive time is applied; 0, the builder's default, leaves the setting untouched.
        if (configurationBuilder.getPreferredResumptionTime() > 0) {
            connection.setPreferredResumptionTime(configurationBuilder.getPreferredResumptionTime());
        }
        return connection;
    }

    public static class TcpChatConnection extends XMPPTCPConnection implements ChatConnectionExtensionAble {

        private final boolean streamManagement;

        TcpChatConnection(XMPPTCPConnectionConfiguration configuration, boolean streamManagement) {
            super(configuration);
            this.streamManagement = streamManagement;
        }

        @Override
        public boolean isSupportStreamManagement() {
            return streamManagement;
        }

        @Override
        public boolean isSupportReconnection() {
            // Every TcpChatConnection reports true; the builder's reconnectionAllowed is not read
            // here.
            return true;
        }
    }
}
