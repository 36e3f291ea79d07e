/*
 * Stands in for the SDK's cloud REST service, https://api.lorvevio.example (here 127.0.0.2:443),
 * which cannot be had. It answers the SDK's queries from the in-memory CloudStore: form parameters
 * in, JSON out, errors as {"errors": ["..."]} with the HTTP status the service gives.
 *
 * Routes live in further files of this package, each with a static install() that calls route();
 * start() installs them. The session token travels in the Lorvevio-Token header.
 */
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

    public static final String HOST = "127.0.0.2";
    public static final int PORT = 443;
    public static final String TOKEN_HEADER = "Lorvevio-Token";
    private static final String STARTED = "stubs.cloud.started";
    private static final Gson GSON = new Gson();

    /** Answers one call: the JSON to send (null for an empty body), or a CloudError. */
    public interface Handler {
        JsonElement handle(Call call) throws CloudError;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();

    private CloudServer() {
    }

    /**
     * Adds a route. A pattern part "{name}" matches any one path segment (call.var("name")); routes
     * are tried in the order added, so add fixed paths before patterns that would also match them.
     */
    public static void route(String method, String pattern, Handler handler) {
        ROUTES.add(new Route(method, pattern, handler));
    }

    /** Starts the server once per JVM (a second call, from any class loader, does nothing). */
    public static synchronized void start() {
        if (Boolean.getBoolean(STARTED)) {
            return;
        }
        try {
            SessionRoutes.install();
            UserRoutes.install();
            FileRoutes.install();
            PushRoutes.install();
            ChatRoutes.install();
            CloudStore.get();

            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", CloudServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "cloud-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            XmppServer.start(tls);
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("The cloud stand-in cannot start", e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        Call call = null;
        try {
            call = new Call(exchange);
            Route route = find(call);
            if (route == null) {
                throw new CloudError(404, "Not found");
            }
            body = route.handler.handle(call);
            status = call.status;
        } catch (CloudError e) {
            status = e.status;
            body = e.toJson();
        } catch (RuntimeException e) {
            status = 500;
            body = new CloudError(500, e.toString()).toJson();
        }
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        String type = "application/json";
        if (call != null && call.content != null && status < 400) {
            bytes = call.content;
            type = call.contentType;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** The number, or otherwise when it is missing or not a number. */
    static long number(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The HMAC (hex) of the data with the key, e.g. hmac("HmacSHA1", secret, "a=1&b=2"). */
    static String hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Route find(Call call) {
        for (Route route : ROUTES) {
            if (!route.method.equals(call.method) || route.parts.length != call.segments.length) {
                continue;
            }
            Map<String, String> vars = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < route.parts.length && match; i++) {
                String part = route.parts[i];
                if (part.startsWith("{") && part.endsWith("}")) {
                    vars.put(part.substring(1, part.length() - 1), call.segments[i]);
                } else {
                    match = part.equals(call.segments[i]);
                }
            }
            if (match) {
                call.vars.putAll(vars);
                return route;
            }
        }
        return null;
    }

    /** A refused call: the HTTP status and the error strings of the body. */
    public static final class CloudError extends Exception {
        final int status;
        final List<String> errors;

        public CloudError(int status, String... errors) {
            super(String.join(", ", errors));
            this.status = status;
            this.errors = Arrays.asList(errors);
        }

        JsonObject toJson() {
            JsonArray list = new JsonArray();
            for (String error : errors) {
                list.add(error);
            }
            JsonObject body = new JsonObject();
            body.add("errors", list);
            return body;
        }
    }

    /** One request: path, parameters (query string and form body), headers and the session. */
    public static final class Call {
        public final String method;
        private final HttpExchange exchange;
        final String[] segments;
        final Map<String, String> vars = new HashMap<>();
        private final Map<String, List<String>> params = new LinkedHashMap<>();
        private byte[] body = new byte[0];
        int status = 200;
        private byte[] content;
        private String contentType;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            this.segments = path.split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8");
            }
            parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body = out.toByteArray();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int index = pair.indexOf('=');
                String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        /** The raw request body (a form body is also read into the parameters). */
        public byte[] body() {
            return body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String ip() {
            return exchange.getRemoteAddress().getAddress().getHostAddress();
        }

        /** The first value of the parameter, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        public Map<String, List<String>> params() {
            return params;
        }

        /** The parameter as a number, or otherwise when it is missing or not a number. */
        public long number(String name, long otherwise) {
            return CloudServer.number(param(name), otherwise);
        }

        /**
         * The page the parameters page (from 1) and per_page (default 10) choose of the rows, each
         * shown as show gives it: {"current_page", "per_page", "total_entries", "items"}.
         */
        public JsonObject page(List<JsonObject> rows, Function<JsonObject, JsonElement> show) {
            long page = Math.max(1, number("page", 1));
            long perPage = Math.max(1, number("per_page", 10));
            JsonArray items = new JsonArray();
            for (long i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) {
                items.add(show.apply(rows.get((int) i)));
            }
            JsonObject body = new JsonObject();
            body.addProperty("current_page", page);
            body.addProperty("per_page", perPage);
            body.addProperty("total_entries", rows.size());
            body.add("items", items);
            return body;
        }

        public void status(int status) {
            this.status = status;
        }

        /** Answers with these bytes instead of JSON (the handler then returns null). */
        public void content(byte[] content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        public String var(String name) {
            return vars.get(name);
        }

        public int intVar(String name) throws CloudError {
            try {
                return Integer.parseInt(vars.get(name));
            } catch (NumberFormatException e) {
                throw new CloudError(404, "Not found");
            }
        }

        /** The live session of the token header; refused with 401 without one. */
        public JsonObject session() throws CloudError {
            String token = header(TOKEN_HEADER);
            if (token == null || token.isEmpty()) {
                throw new CloudError(401, "Token is required");
            }
            JsonObject session = CloudStore.get().session(token);
            if (session == null) {
                throw new CloudError(401, "Required session does not exist");
            }
            return session;
        }

        /** The user signed in to the call's session; refused with 401 when there is none. */
        public int userId() throws CloudError {
            int userId = session().get("user_id").getAsInt();
            if (userId == 0) {
                throw new CloudError(401, "Unauthorized");
            }
            return userId;
        }
    }
}
