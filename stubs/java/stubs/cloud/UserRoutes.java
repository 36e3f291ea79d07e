/*
 * User routes of the SDK cloud stand-in (see CloudServer): sign up; read a user by id, login, email,
 * Facebook, Twitter or external id; pages of users (all, by tags, by full name, by a filter);
 * update and delete of the signed-in user's own record; password reset; and the signed-in user's
 * address books (one per device udid) with the registered users whose phones they hold.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

final class UserRoutes {

    /** The user[...] parameters an update may change, by record field. */
    private static final String[] FIELDS = {"login", "email", "full_name", "external_user_id", "facebook_id", "twitter_id", "phone"};
    private static final String[] UNIQUE = {"login", "email", "external_user_id", "facebook_id", "twitter_id"};
    /** A filter[] of a users page: "number id in 1,2" or "string login in a,b". */
    private static final Pattern FILTER = Pattern.compile("(number|string) (\\w+) in (.*)");

    private UserRoutes() {
    }

    static void install() {
        CloudServer.route("GET", "users", UserRoutes::filtered);
        CloudServer.route("POST", "users", UserRoutes::signUp);
        CloudServer.route("GET", "users/by_login", call -> byField(call, "login"));
        CloudServer.route("GET", "users/by_email", call -> byField(call, "email"));
        CloudServer.route("GET", "users/by_facebook_id", call -> byField(call, "facebook_id"));
        CloudServer.route("GET", "users/by_twitter_id", call -> byField(call, "twitter_id"));
        CloudServer.route("GET", "users/by_tags", UserRoutes::byTags);
        CloudServer.route("GET", "users/by_full_name", UserRoutes::byFullName);
        CloudServer.route("GET", "users/password/reset", UserRoutes::resetPassword);
        CloudServer.route("GET", "users/external/{id}", call -> wrap(found(call, "external_user_id", call.var("id"))));
        CloudServer.route("DELETE", "users/external/{id}", call -> delete(call, found(call, "external_user_id", call.var("id"))));
        CloudServer.route("GET", "users/{id}", call -> wrap(found(call, "id", call.var("id"))));
        CloudServer.route("PUT", "users/{id}", UserRoutes::update);
        CloudServer.route("DELETE", "users/{id}", call -> delete(call, found(call, "id", call.var("id"))));
        CloudServer.route("POST", "address_book", UserRoutes::uploadAddressBook);
        CloudServer.route("GET", "address_book", UserRoutes::addressBook);
        CloudServer.route("GET", "address_book/registered_users", UserRoutes::registeredUsers);
    }

    /** A page of the users, in id order. */
    private static JsonElement page(Call call, List<JsonObject> users) throws CloudError {
        call.session();
        return call.page(users, UserRoutes::wrap);
    }

    /** All users, or those a filter[] selects. */
    private static JsonElement filtered(Call call) throws CloudError {
        String filter = call.param("filter[]");
        if (filter == null) {
            return page(call, users().all());
        }
        Matcher matcher = FILTER.matcher(filter);
        if (!matcher.matches()) {
            throw new CloudError(422, "Invalid filter: " + filter);
        }
        String field = matcher.group(2);
        Set<String> values = new HashSet<>();
        for (String value : matcher.group(3).split(",")) {
            values.add(matcher.group(1).equals("number") ? String.valueOf(CloudServer.number(value.trim(), -1)) : value);
        }
        return page(call, users().select(user -> user.has(field) && !user.get(field).isJsonNull()
                && values.contains(user.get(field).getAsString())));
    }

    private static JsonElement signUp(Call call) throws CloudError {
        call.session();
        if (call.param("user[login]") == null && call.param("user[email]") == null) {
            throw new CloudError(422, "login or email is required");
        }
        String password = call.param("user[password]");
        if (password == null || password.isEmpty()) {
            throw new CloudError(422, "password can't be blank");
        }
        JsonObject user = new JsonObject();
        apply(call, user);
        user.addProperty("password", password);
        users().insert(user);
        call.status(201);
        return wrap(user);
    }

    private static JsonElement byField(Call call, String field) throws CloudError {
        return wrap(found(call, field, call.param(field)));
    }

    /** Users with any of the comma-separated tags. */
    private static JsonElement byTags(Call call) throws CloudError {
        List<String> wanted = Arrays.asList(String.valueOf(call.param("tags")).split(","));
        return page(call, users().select(user -> {
            for (String tag : tags(user)) {
                if (wanted.contains(tag)) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** Users whose full name contains the text, ignoring case. */
    private static JsonElement byFullName(Call call) throws CloudError {
        String text = String.valueOf(call.param("full_name")).toLowerCase(Locale.ROOT);
        return page(call, users().select(user -> user.has("full_name")
                && user.get("full_name").getAsString().toLowerCase(Locale.ROOT).contains(text)));
    }

    private static JsonElement update(Call call) throws CloudError {
        int id = call.intVar("id");
        if (call.userId() != id) {
            throw new CloudError(403, "You have no access to this user");
        }
        JsonObject user = users().get(id);
        apply(call, user);
        user.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        return wrap(user);
    }

    /** Only the signed-in user deletes itself; its sessions live on without a user. */
    private static JsonElement delete(Call call, JsonObject user) throws CloudError {
        int id = user.get("id").getAsInt();
        if (call.userId() != id) {
            throw new CloudError(403, "You have no access to this user");
        }
        users().remove(id);
        for (JsonObject session : CloudStore.get().table("sessions").select(s -> s.get("user_id").getAsInt() == id)) {
            session.addProperty("user_id", 0);
        }
        return null;
    }

    /** Keeps a reset token for the user of that email, as the mail that carries it would. */
    private static JsonElement resetPassword(Call call) throws CloudError {
        JsonObject user = found(call, "email", call.param("email"));
        JsonObject reset = new JsonObject();
        reset.add("user_id", user.get("id"));
        reset.addProperty("token", UUID.randomUUID().toString());
        CloudStore.get().table("password_resets").insert(reset);
        return null;
    }

    /**
     * Contacts come as repeated contacts[][phone|name|destroy] fields, a new contact starting where
     * a field repeats. A contact is kept by phone: added, renamed, or removed with destroy=1; with
     * force=1 the upload replaces the whole book.
     */
    private static JsonElement uploadAddressBook(Call call) throws CloudError {
        int userId = call.userId();
        String udid = String.valueOf(call.param("udid"));
        CloudStore.Table book = CloudStore.get().table("address_book");
        List<Map<String, String>> contacts = contacts(call);
        if ("1".equals(call.param("force"))) {
            for (JsonObject stale : bookOf(userId, udid)) {
                book.remove(stale.get("id"));
            }
        }
        int created = 0;
        int updated = 0;
        int deleted = 0;
        JsonObject rejected = new JsonObject();
        for (int i = 0; i < contacts.size(); i++) {
            Map<String, String> contact = contacts.get(i);
            String phone = contact.get("phone");
            if (phone == null || phone.isEmpty()) {
                JsonArray errors = new JsonArray();
                errors.add("phone is required");
                rejected.add(String.valueOf(i), errors);
                continue;
            }
            JsonObject stored = null;
            for (JsonObject entry : bookOf(userId, udid)) {
                if (entry.get("phone").getAsString().equals(phone)) {
                    stored = entry;
                }
            }
            if ("1".equals(contact.get("destroy"))) {
                if (stored != null) {
                    book.remove(stored.get("id"));
                    deleted++;
                }
            } else if (stored != null) {
                stored.addProperty("name", contact.get("name"));
                updated++;
            } else {
                JsonObject entry = new JsonObject();
                entry.addProperty("user_id", userId);
                entry.addProperty("udid", udid);
                entry.addProperty("phone", phone);
                entry.addProperty("name", contact.get("name"));
                book.insert(entry);
                created++;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("created", created);
        body.addProperty("updated", updated);
        body.addProperty("deleted", deleted);
        body.add("rejected", rejected);
        return body;
    }

    private static JsonElement addressBook(Call call) throws CloudError {
        JsonArray list = new JsonArray();
        for (JsonObject entry : bookOf(call.userId(), String.valueOf(call.param("udid")))) {
            JsonObject contact = new JsonObject();
            contact.add("phone", entry.get("phone"));
            contact.add("name", entry.get("name"));
            list.add(contact);
        }
        return list;
    }

    /** The users whose phone is in the book; compact=1 shows only their id and phone. */
    private static JsonElement registeredUsers(Call call) throws CloudError {
        Set<String> phones = new HashSet<>();
        for (JsonObject entry : bookOf(call.userId(), String.valueOf(call.param("udid")))) {
            phones.add(entry.get("phone").getAsString());
        }
        boolean compact = "1".equals(call.param("compact"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : users().select(u -> u.has("phone") && phones.contains(u.get("phone").getAsString()))) {
            JsonObject shown = user;
            if (compact) {
                shown = new JsonObject();
                shown.add("id", user.get("id"));
                shown.add("phone", user.get("phone"));
            }
            found.add(shown);
        }
        return page(call, found);
    }

    /** Takes the user[...] fields the call sends; login, email and the outside ids stay unique. */
    private static void apply(Call call, JsonObject user) throws CloudError {
        for (String field : UNIQUE) {
            String value = call.param("user[" + field + "]");
            JsonObject owner = value == null ? null : users().find(field, value);
            if (owner != null && owner != user) {
                throw new CloudError(422, field + " has already been taken");
            }
        }
        for (String field : FIELDS) {
            String value = call.param("user[" + field + "]");
            if (value != null) {
                user.addProperty(field, value);
            }
        }
        if (call.param("user[tag_list]") != null) {
            user.addProperty("user_tags", call.param("user[tag_list]"));
        }
    }

    /** The user whose field has the value, or 404. */
    private static JsonObject found(Call call, String field, String value) throws CloudError {
        call.session();
        JsonObject user = value == null ? null : users().find(field, value);
        if (user == null) {
            throw new CloudError(404, "User not found");
        }
        return user;
    }

    private static List<String> tags(JsonObject user) {
        return user.has("user_tags") ? Arrays.asList(user.get("user_tags").getAsString().split(",")) : new ArrayList<>();
    }

    private static List<JsonObject> bookOf(int userId, String udid) {
        return CloudStore.get().table("address_book").select(entry -> entry.get("user_id").getAsInt() == userId
                && entry.get("udid").getAsString().equals(udid));
    }

    /** The contacts of the form body, in the order sent. */
    private static List<Map<String, String>> contacts(Call call) throws CloudError {
        List<Map<String, String>> contacts = new ArrayList<>();
        Map<String, String> contact = null;
        for (String pair : new String(call.body(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                String key = URLDecoder.decode(parts[0], "UTF-8");
                if (!key.startsWith("contacts[][") || !key.endsWith("]")) {
                    continue;
                }
                String field = key.substring("contacts[][".length(), key.length() - 1);
                if (contact == null || contact.containsKey(field)) {
                    contact = new LinkedHashMap<>();
                    contacts.add(contact);
                }
                contact.put(field, parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new CloudError(422, "Invalid contacts");
            }
        }
        return contacts;
    }

    private static CloudStore.Table users() {
        return CloudStore.get().table("users");
    }

    private static JsonObject wrap(JsonObject user) {
        JsonObject body = new JsonObject();
        body.add("user", CloudStore.publicUser(user));
        return body;
    }
}
