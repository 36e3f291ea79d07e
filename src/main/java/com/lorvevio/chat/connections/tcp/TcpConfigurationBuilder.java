package com.lorvevio.chat.connections.tcp;

/**
 * Settings of the chat's TCP connection (socket, TLS, stream management, reconnection) and of the
 * chat service on it. Setters return the builder so they chain.
 */
public class TcpConfigurationBuilder {

    /**
     * By default keep-alive, TLS, network listening and reconnection are on. Stream management and
     * its resumption are off.
     */
    private boolean keepAlive = true;
    /**
     * Seconds; null keeps the socket factory's default.
     */
    private Integer socketTimeout;
    private boolean useTls = true;
    private boolean allowListenNetworkStateChanges = true;
    private boolean useStreamManagement;
    private boolean useStreamManagementResumption;
    private int preferredResumptionTime;
    private boolean reconnectionAllowed = true;

    public TcpConfigurationBuilder setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * 0 waits for the server without limit.
     */
    public TcpConfigurationBuilder setSocketTimeout(int seconds) {
        // Any value, 0 included, replaces null, so the socket factory's default no longer applies.
        this.socketTimeout = seconds;
        return this;
    }

    /**
     * true requires STARTTLS; false never uses it.
     */
    public TcpConfigurationBuilder setUseTls(boolean useTls) {
        this.useTls = useTls;
        return this;
    }

    /**
     * Lets the chat service watch the device's network and reconnect when it returns.
     */
    public TcpConfigurationBuilder setAllowListenNetwork(boolean allow) {
        this.allowListenNetworkStateChanges = allow;
        return this;
    }

    public TcpConfigurationBuilder setUseStreamManagement(boolean useStreamManagement) {
        this.useStreamManagement = useStreamManagement;
        return this;
    }

    public TcpConfigurationBuilder setUseStreamManagementResumption(boolean useResumption) {
        this.useStreamManagementResumption = useResumption;
        return this;
    }

    /**
     * Seconds; 0 leaves the server's choice.
     */
    public TcpConfigurationBuilder setPreferredResumptionTime(int seconds) {
        // Negative values act like 0, because the TCP fabric applies only values above 0.
        this.preferredResumptionTime = seconds;
        return this;
    }

    public TcpConfigurationBuilder setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
        return this;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public boolean isAllowListenNetworkStateChanges() {
        return allowListenNetworkStateChanges;
    }

    public boolean isUseStreamManagement() {
        return useStreamManagement;
    }

    public boolean isUseStreamManagementResumption() {
        return useStreamManagementResumption;
    }

    public int getPreferredResumptionTime() {
        return preferredResumptionTime;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    /**
     * Dialogs read from the service do not get their chat objects at once.
     */
    public boolean isAutoInitChat() {
        return false;
    }

    /**
     * Fixed to false, as are the other two values here; no setter changes them.
     */
    public boolean isAutojoinEnabled() {
        return false;
    }

    /**
     * Received markable messages are answered with a delivered receipt at once.
     */
    public boolean isAutoMarkMessagesDelivered() {
        return true;
    }
}
