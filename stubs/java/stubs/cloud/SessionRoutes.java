/*
 * Session and sign-in routes of the SDK cloud stand-in (see CloudServer): create a session with the
 * application's keys checked against the request's signature (and, optionally, a user's
 * credentials or a provider's token), read, list and delete sessions, sign in and out, and sign a
 * web session in as the current user.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

final class SessionRoutes {

    private static final String BAD_AUTHENTICATION = "Bad Authentication data";

    private SessionRoutes() {
    }

    static void install() {
        CloudServer.route("POST", "session", SessionRoutes::create);
        CloudServer.route("GET", "session", call -> wrap(call.session()));
        CloudServer.route("DELETE", "session", SessionRoutes::delete);
        CloudServer.route("GET", "session/list", SessionRoutes::list);
        CloudServer.route("DELETE", "session/list", SessionRoutes::deleteOthers);
        CloudServer.route("DELETE", "session/{id}", SessionRoutes::deleteById);
        CloudServer.route("PUT", "session/web", SessionRoutes::upgradeWeb);
        CloudServer.route("POST", "login", SessionRoutes::signIn);
        CloudServer.route("DELETE", "login", SessionRoutes::signOut);
    }

    private static JsonElement create(Call call) throws CloudError {
        CloudStore store = CloudStore.get();
        JsonObject application = store.table("applications").find("app_id", call.param("application_id"));
        if (application == null || !application.get("auth_key").getAsString().equals(call.param("auth_key"))
                || !signature(call, application.get("auth_secret").getAsString()).equals(call.param("signature"))) {
            throw new CloudError(422, BAD_AUTHENTICATION);
        }
        JsonObject user = authenticate(call);
        JsonObject session = store.createSession(application, user == null ? 0 : user.get("id").getAsInt(),
                call.number("nonce", 0), call.number("timestamp", 0), call.ip(), call.header("User-Agent"));
        call.status(201);
        return wrap(session);
    }

    private static JsonElement delete(Call call) throws CloudError {
        JsonObject session = call.session();
        CloudStore.get().table("sessions").remove(session.get("id"));
        return null;
    }

    private static JsonElement list(Call call) throws CloudError {
        int userId = call.userId();
        JsonArray list = new JsonArray();
        for (JsonObject session : sessionsOf(userId)) {
            JsonObject details = new JsonObject();
            details.add("session_id", session.get("id"));
            details.add("ip", session.get("ip"));
            details.add("user_agent", session.get("user_agent"));
            details.add("last_activity", session.get("last_activity"));
            list.add(details);
        }
        return list;
    }

    private static JsonElement deleteOthers(Call call) throws CloudError {
        int userId = call.userId();
        String current = call.session().get("token").getAsString();
        for (JsonObject session : sessionsOf(userId)) {
            if (!current.equals(session.get("token").getAsString())) {
                CloudStore.get().table("sessions").remove(session.get("id"));
            }
        }
        return null;
    }

    private static JsonElement deleteById(Call call) throws CloudError {
        int userId = call.userId();
        CloudStore.Table sessions = CloudStore.get().table("sessions");
        JsonObject session = sessions.get(call.intVar("id"));
        if (session == null || session.get("user_id").getAsInt() != userId) {
            throw new CloudError(404, "Not found");
        }
        sessions.remove(session.get("id"));
        return null;
    }

    private static JsonElement upgradeWeb(Call call) throws CloudError {
        int userId = call.userId();
        String webToken = call.param("web_token");
        JsonObject webSession = webToken == null ? null : CloudStore.get().session(webToken);
        if (webSession == null || webSession.get("application_id").getAsInt() != call.session().get("application_id").getAsInt()) {
            throw new CloudError(404, "Not found");
        }
        webSession.addProperty("user_id", userId);
        return null;
    }

    private static JsonElement signIn(Call call) throws CloudError {
        JsonObject session = call.session();
        JsonObject user = authenticate(call);
        if (user == null) {
            throw new CloudError(401, "Unauthorized");
        }
        session.addProperty("user_id", user.get("id").getAsInt());
        call.status(202);
        JsonObject body = new JsonObject();
        body.add("user", CloudStore.publicUser(user));
        return body;
    }

    private static JsonElement signOut(Call call) throws CloudError {
        call.session().addProperty("user_id", 0);
        return null;
    }

    /**
     * The user the call names: by provider token (found by it, or created with it, since the
     * provider's token stands for the user's identity here) or by login or email and password.
     * Null when the call names none; refused when the credentials are wrong.
     */
    private static JsonObject authenticate(Call call) throws CloudError {
        String provider = call.param("provider");
        CloudStore.Table users = CloudStore.get().table("users");
        if (provider != null) {
            String field;
            String token;
            if ("firebase_phone".equals(provider)) {
                field = "phone";
                token = call.param("firebase_phone[access_token]");
            } else if ("facebook".equals(provider) || "twitter".equals(provider)) {
                field = provider + "_id";
                token = call.param("keys[token]");
            } else {
                throw new CloudError(422, "Unsupported social provider");
            }
            if (token == null || token.isEmpty()) {
                throw new CloudError(422, BAD_AUTHENTICATION);
            }
            JsonObject user = users.find(field, token);
            if (user == null) {
                user = new JsonObject();
                user.addProperty(field, token);
                users.insert(user);
            }
            return user;
        }
        String login = call.param("user[login]");
        String email = call.param("user[email]");
        if (login == null && email == null) {
            return null;
        }
        JsonObject user = login != null ? users.find("login", login) : users.find("email", email);
        String password = call.param("user[password]");
        if (user == null || password == null || !user.has("password") || !password.equals(user.get("password").getAsString())) {
            throw new CloudError(401, "Unauthorized");
        }
        return user;
    }

    /** HMAC-SHA1 (hex) with the application's secret over every other parameter, sorted, as a=1&b=2. */
    private static String signature(Call call, String secret) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, List<String>> param : new TreeMap<>(call.params()).entrySet()) {
            if (param.getKey().equals("signature")) {
                continue;
            }
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(param.getKey()).append('=').append(param.getValue().get(0));
        }
        return CloudServer.hmac("HmacSHA1", secret.getBytes(StandardCharsets.UTF_8), data.toString());
    }

    private static List<JsonObject> sessionsOf(int userId) {
        return CloudStore.get().table("sessions").select(session -> session.get("user_id").getAsInt() == userId);
    }

    /** A session as the API shows it, under "session". */
    private static JsonObject wrap(JsonObject session) {
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"id", "application_id", "token", "user_id", "nonce", "ts",
                "created_at", "updated_at", "token_expiration_date"}) {
            shown.add(field, session.get(field));
        }
        JsonObject body = new JsonObject();
        body.add("session", shown);
        return body;
    }
}
