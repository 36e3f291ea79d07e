/*
 * Part of the stand-in for the app's own backend (service.example): the chat WebSocket
 * wss://service.example:9010/chat?access_token=..., which the app's WSChat and WSChatTimeline
 * open. Only the transport is here; Store decides what each frame means and what is pushed.
 */
package stubs.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

final class ChatSockets extends WebSocketServer implements Store.Sender {

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);

    ChatSockets(Store store, SSLContext ssl, InetSocketAddress address) {
        super(address);
        this.store = store;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
        setDaemon(true);
        // Store pushes its frames through this server.
        store.setSender(this);
    }

    /** Starts and waits until the port is listening. */
    void startListening() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String token = "";
        String resource = handshake.getResourceDescriptor();
        int q = resource.indexOf("access_token=");
        if (resource.startsWith("/chat") && q >= 0) {
            try {
                // Skips the 13 characters of "access_token="; the token ends at the next '&'.
                token = URLDecoder.decode(resource.substring(q + 13).split("&")[0], "UTF-8");
            } catch (Exception e) {
                token = "";
            }
        }
        Store.Client c = store.open(conn, token);
        if (c == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "invalid access token");
        } else {
            conn.setAttachment(c);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Store.Client c = conn.getAttachment();
        if (c != null) store.message(c, message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Store.Client c = conn.getAttachment();
        if (c != null) store.closed(c);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void send(Store.Client c, String text) {
        WebSocket conn = (WebSocket) c.conn;
        if (conn.isOpen()) conn.send(text);
    }

    @Override
    public void close(Store.Client c) {
        ((WebSocket) c.conn).close(CloseFrame.GOING_AWAY, "session ended");
    }
}
