/*
 * The in-memory data of the SDK cloud stand-in (see CloudServer): tables of JSON records, seeded
 * from stubs/cloud-data.json, where every top-level array becomes the table of that name. Sessions
 * are records of the "sessions" table, found by their token.
 */
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

public final class CloudStore {

    /** How long a session token lives. */
    public static final long SESSION_LIFETIME_MS = 2 * 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static CloudStore instance;
    private final Map<String, Table> tables = new LinkedHashMap<>();

    private CloudStore() {
    }

    public static synchronized CloudStore get() {
        if (instance == null) {
            instance = new CloudStore();
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "cloud-data.json"), StandardCharsets.UTF_8)) {
                JsonObject seed = new Gson().fromJson(reader, JsonObject.class);
                for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                    Table table = instance.table(entry.getKey());
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        table.insert(row.getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read stubs/cloud-data.json", e);
            }
        }
        return instance;
    }

    /** The table of that name, created empty on first use. */
    public synchronized Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table();
            tables.put(name, table);
        }
        return table;
    }

    /** A new session of the application, signed in as userId (0 for none). */
    public synchronized JsonObject createSession(JsonObject application, int userId, long nonce, long timestamp, String ip, String userAgent) {
        byte[] token = new byte[20];
        RANDOM.nextBytes(token);
        long now = System.currentTimeMillis();
        JsonObject session = new JsonObject();
        session.addProperty("token", CloudServer.hex(token));
        session.addProperty("application_id", application.get("id").getAsInt());
        session.addProperty("user_id", userId);
        session.addProperty("nonce", nonce);
        session.addProperty("ts", timestamp);
        session.addProperty("token_expiration_date", date(now + SESSION_LIFETIME_MS));
        session.addProperty("ip", ip);
        session.addProperty("user_agent", userAgent);
        session.addProperty("last_activity", date(now));
        return table("sessions").insert(session);
    }

    /** The session of the token while it lives, else null; marks its last activity. */
    public synchronized JsonObject session(String token) {
        JsonObject session = table("sessions").find("token", token);
        if (session == null) {
            return null;
        }
        if (parseDate(session.get("token_expiration_date").getAsString()) < System.currentTimeMillis()) {
            table("sessions").remove(session.get("id"));
            return null;
        }
        session.addProperty("last_activity", date(System.currentTimeMillis()));
        return session;
    }

    /** The user's record without its password, as the API shows users. */
    public static JsonObject publicUser(JsonObject user) {
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        return shown;
    }

    public static String date(long millis) {
        return format().format(new Date(millis));
    }

    public static long parseDate(String date) {
        try {
            return format().parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Records by id, in insertion order. A record without an id gets the next number, and
     * created_at/updated_at when it has none.
     */
    public static final class Table {
        private final Map<String, JsonObject> rows = new LinkedHashMap<>();
        private int nextId = 1;

        public synchronized JsonObject insert(JsonObject row) {
            if (!row.has("id")) {
                row.addProperty("id", nextId);
            }
            JsonElement id = row.get("id");
            if (id.getAsJsonPrimitive().isNumber()) {
                nextId = Math.max(nextId, id.getAsInt() + 1);
            }
            String now = date(System.currentTimeMillis());
            if (!row.has("created_at")) {
                row.addProperty("created_at", now);
            }
            if (!row.has("updated_at")) {
                row.addProperty("updated_at", now);
            }
            rows.put(id.getAsString(), row);
            return row;
        }

        public synchronized JsonObject get(Object id) {
            return rows.get(key(id));
        }

        public synchronized JsonObject remove(Object id) {
            return rows.remove(key(id));
        }

        public synchronized List<JsonObject> all() {
            return new ArrayList<>(rows.values());
        }

        /** The first record whose field, as a string, equals the value. */
        public synchronized JsonObject find(String field, String value) {
            for (JsonObject row : rows.values()) {
                if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsString().equals(value)) {
                    return row;
                }
            }
            return null;
        }

        public synchronized List<JsonObject> select(Predicate<JsonObject> filter) {
            List<JsonObject> selected = new ArrayList<>();
            for (JsonObject row : rows.values()) {
                if (filter.test(row)) {
                    selected.add(row);
                }
            }
            return selected;
        }

        private static String key(Object id) {
            return id instanceof JsonElement ? ((JsonElement) id).getAsString() : String.valueOf(id);
        }
    }
}
