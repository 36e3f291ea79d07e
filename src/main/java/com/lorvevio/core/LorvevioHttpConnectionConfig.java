/*
 * Holds process-wide HTTP connection settings in static fields: connect and read timeouts, both
 * 30000 ms by default, and a proxy that stays null until setProxy is called. The private
 * constructor keeps the class from being instantiated, and the setters store values as given
 * without checking them.
 */
package com.lorvevio.core;

import java.net.Proxy;

public final class LorvevioHttpConnectionConfig {

    private static final int DEFAULT_CONNECT_READ_TIMEOUT = 30 * 1000;

    private static int connectTimeout = DEFAULT_CONNECT_READ_TIMEOUT;
    private static int readTimeout = DEFAULT_CONNECT_READ_TIMEOUT;
    private static Proxy proxy;

    private LorvevioHttpConnectionConfig() {
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }


    public static Proxy getProxy() {
        return proxy;
    }


    public static int getReadTimeout() {
        return readTimeout;
    }


    public static void setConnectTimeout(int connectTimeout) {
        LorvevioHttpConnectionConfig.connectTimeout = connectTimeout;
    }

    public static void setProxy(Proxy proxy) {
        LorvevioHttpConnectionConfig.proxy = proxy;
    }

    public static void setReadTimeout(int readTimeout) {
        LorvevioHttpConnectionConfig.readTimeout = readTimeout;
    }
}
