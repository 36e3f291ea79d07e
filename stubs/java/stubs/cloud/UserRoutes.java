/*
 * User routes of the SDK cloud stand-in (see CloudServer): a page of users, and the update of the
 * signed-in user's own record.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

final class UserRoutes {

    /** The user[...] parameters an update may change, by record field. */
    private static final String[] FIELDS = {"login", "email", "full_name", "external_user_id", "facebook_id", "twitter_id"};
    private static final String[] UNIQUE = {"login", "email"};

    private UserRoutes() {
    }

    static void install() {
        CloudServer.route("GET", "users", UserRoutes::page);
        CloudServer.route("PUT", "users/{id}", UserRoutes::update);
    }

    /** page (from 1) and per_page (default 10) of all users, in id order. */
    private static JsonElement page(Call call) throws CloudError {
        call.session();
        int page = Math.max(1, number(call.param("page"), 1));
        int perPage = Math.max(1, number(call.param("per_page"), 10));
        List<JsonObject> users = CloudStore.get().table("users").all();
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(users.size(), page * perPage); i++) {
            JsonObject item = new JsonObject();
            item.add("user", CloudStore.publicUser(users.get(i)));
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("current_page", page);
        body.addProperty("per_page", perPage);
        body.addProperty("total_entries", users.size());
        body.add("items", items);
        return body;
    }

    private static JsonElement update(Call call) throws CloudError {
        int id = call.intVar("id");
        if (call.userId() != id) {
            throw new CloudError(403, "You have no access to this user");
        }
        CloudStore.Table users = CloudStore.get().table("users");
        JsonObject user = users.get(id);
        for (String field : UNIQUE) {
            String value = call.param("user[" + field + "]");
            JsonObject owner = value == null ? null : users.find(field, value);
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
        user.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        JsonObject body = new JsonObject();
        body.add("user", CloudStore.publicUser(user));
        return body;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
