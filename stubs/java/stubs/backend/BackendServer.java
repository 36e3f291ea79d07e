/*
 * Stand-in for the app's own backend, which cannot be had: the REST API under
 * https://service.example/api (HTTPS on 127.0.0.1:443), the chat WebSocket
 * wss://service.example:9010/chat and the images its data refers to (https://service.example/images/).
 * Data lives in memory, seeded from stubs/backend-data.json; TLS uses stubs/keystore.p12.
 * Tests call start() (idempotent in the JVM), reset() and stop(); signIn gives a session as the
 * login call does, guestSays plays the guest writing in a chat.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    public static final int HTTPS_PORT = 443;
    public static final int WEBSOCKET_PORT = 9010;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** System property holding the running server's command handle, shared by every class loader. */
    private static final String HANDLE = "stubs.backend.BackendServer";

    private static BackendServer local;

    private final Store store;
    private final HttpsServer https;
    private final ChatSockets sockets;
    private final Gson gson = new Gson();

    private BackendServer() throws Exception {
        File dir = stubsDir();
        SSLContext ssl = ssl(new File(dir, "keystore.p12"));
        store = new Store(new File(dir, "backend-data.json"));
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        sockets = new ChatSockets(store, ssl, new InetSocketAddress(loopback, WEBSOCKET_PORT));
        sockets.startListening();
        https.start();
    }

    /** Starts both servers once per JVM (a later call, from any class loader, does nothing). */
    public static synchronized void start() {
        if (local != null || System.getProperties().get(HANDLE) != null) return;
        try {
            local = new BackendServer();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
        // A plain JDK Function in the system properties lets classes from other class loaders call
        // this server.
        Function<Object[], Object> handle = local::command;
        System.getProperties().put(HANDLE, handle);
    }

    /** Closes both ports (the app then sees no server); a later start() begins from the seed again. */
    @SuppressWarnings("unchecked")
    public static synchronized void stop() {
        Object handle = System.getProperties().get(HANDLE);
        // With no server running, stop does nothing.
        if (handle != null) ((Function<Object[], Object>) handle).apply(new Object[]{"stop"});
    }

    /** Reloads the seed: sessions, filter choices and calls are dropped and open sockets closed. */
    public static void reset() {
        call("reset");
    }

    /** Signs in as the login call does; the session to store as the app's, or null for a wrong password. */
    public static String signIn(String username, String password) {
        return (String) call("signIn", username, password);
    }

    /** The guest of a chat writes this text. */
    public static void guestSays(int chatId, String text) {
        call("guestSays", chatId, text);
    }

    @SuppressWarnings("unchecked")
    private static Object call(Object... command) {
        start();
        Function<Object[], Object> handle;
        synchronized (BackendServer.class) {
            // Prefers this loader's server; otherwise uses the handle left by another loader.
            handle = local != null ? local::command : (Function<Object[], Object>) System.getProperties().get(HANDLE);
        }
        return handle.apply(command);
    }

    private Object command(Object[] c) {
        switch ((String) c[0]) {
            case "reset":
                store.load();
                return null;
            case "stop":
                stopServers();
                return null;
            case "signIn":
                return store.signIn((String) c[1], (String) c[2]);
            case "guestSays":
                store.guestSays((Integer) c[1], (String) c[2]);
                return null;
            default:
                throw new IllegalArgumentException(String.valueOf(c[0]));
        }
    }

    private void stopServers() {
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        https.stop(0);
        synchronized (BackendServer.class) {
            System.getProperties().remove(HANDLE);
            local = null;
        }
    }

    /** stubs/: the folder of the trust store the JVM was given, else ./stubs. */
    static File stubsDir() {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null && new File(trust).getName().equals("keystore.p12") && new File(trust).isFile()) {
            return new File(trust).getAbsoluteFile().getParentFile();
        }
        return new File("stubs").getAbsoluteFile();
    }

    private static SSLContext ssl(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own engine
        // would then fail to initialise (its EC setup asks Conscrypt for curves it lacks).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext ctx = SSLContext.getInstance("TLS");
        kmf.init(ks, PASSWORD);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Store.Reply reply;
            try {
                reply = route(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Store.Reply(500, Store.m("flag", false, "message", String.valueOf(e)));
            }
            if (reply == null) reply = new Store.Reply(404, Store.m("flag", false, "message", "not found"));
            byte[] body;
            if (reply.body instanceof byte[]) {
                body = (byte[]) reply.body;
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                body = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(reply.status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private Store.Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/images/") && path.endsWith(".png") && "GET".equals(ex.getRequestMethod())) {
            // Strips "/images/" (8 chars) and ".png" (4), so "/images/a.png" gives "a"; an unknown
            // name answers 404.
            byte[] png = store.png(decode(path.substring(8, path.length() - 4)));
            return png == null ? null : new Store.Reply(200, png);
        }
        if (!path.startsWith("/api/")) return null;
        Store.Req r = new Store.Req();
        r.method = ex.getRequestMethod();
        // Drops "/api/" and empty segments, so "/api//lite/" gives [lite].
        for (String part : path.substring(5).split("/")) if (!part.isEmpty()) r.path.add(decode(part));
        parsePairs(ex.getRequestURI().getRawQuery(), r.query);
        r.session = ex.getRequestHeaders().getFirst("session");
        r.uuid = ex.getRequestHeaders().getFirst("uuid");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        // Any body not starting with "{", even an empty one, is parsed as form pairs.
        if (body.startsWith("{")) {
            JsonElement json = new JsonParser().parse(body);
            if (json.isJsonObject()) r.json = json.getAsJsonObject();
        } else {
            // A25 posts a form (the app sets no Content-Type for it)
            parsePairs(body, r.form);
        }
        return store.api(r);
    }

    private static void parsePairs(String raw, java.util.Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
