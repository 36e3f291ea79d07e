/*
 * Creates sockets from the platform default SocketFactory and gives each one the same options
 * before returning it: keep-alive, a read timeout, and TCP_NODELAY off. Two instance fields hold
 * these options and are set through setKeepAlive and setSocketTimeOut. They are read when a socket
 * is created, so the setters must be called before createSocket to affect that socket. Each
 * createSocket overload also stores its socket in a shared field, replacing the one stored before.
 */
package com.lorvevio.chat.socket;

import com.lorvevio.core.helper.Lo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class LorvevioSocketFactory extends SocketFactory {

    /**
     * Also the default read timeout, in milliseconds.
     */
    public static final int PING_INTERVAL_MILLIS = 90000;//90000 msec or 1,5 min

    private Socket socket;
    private boolean keepAlive = true;
    /**
     * Milliseconds passed to setSoTimeout; a blocking read that waits this long without data
     * throws SocketTimeoutException.
     */
    private int socketTimeOut = LorvevioSocketFactory.PING_INTERVAL_MILLIS;

    private SocketFactory getDefaultFactory() {
        return SocketFactory.getDefault();
    }

    private void setSockOpt(Socket socket) throws IOException {
        Lo.g("Setting socket keepAlive :" + this.keepAlive);
        socket.setKeepAlive(this.keepAlive);
        Lo.g("Setting socket timeout :" + this.socketTimeOut);
        socket.setSoTimeout(this.socketTimeOut);
        // False leaves Nagle's algorithm on, so small writes may be batched.
        socket.setTcpNoDelay(false);
    }

    @Override
    public Socket createSocket() throws IOException {
        socket = SocketFactory.getDefault().createSocket();
        setSockOpt(socket);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        socket = getDefaultFactory().createSocket(host, port);
        setSockOpt(socket);
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        socket = getDefaultFactory().createSocket(host, port, localHost, localPort);
        setSockOpt(socket);
        return socket;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        socket = getDefaultFactory().createSocket(host, port);
        setSockOpt(socket);
        return socket;
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        socket = getDefaultFactory().createSocket(address, port, localAddress, localPort);
        setSockOpt(socket);
        return socket;
    }

    public void setKeepAlive(boolean keepalive) {
        this.keepAlive = keepalive;
    }

    public void setSocketTimeOut(int seconds) {
        // Takes seconds and stores milliseconds, so 30 gives 30000.
        this.socketTimeOut = seconds * 1000;
    }
}
