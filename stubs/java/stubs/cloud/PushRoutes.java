/*
 * Push routes of the SDK cloud stand-in (see CloudServer): the signed-in user's push events (a
 * Base64-encoded message for users chosen by id or by tags; create, read, list, update, delete)
 * and the push subscriptions of the user's devices (one per device; create, list, delete). Push
 * delivery itself is a device service and does not happen here: events are kept, not sent.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

final class PushRoutes {

    private static final List<String> ENVIRONMENTS = Arrays.asList("development", "production");
    private static final String[] TAG_RULES = {"all", "any", "exclude"};

    private PushRoutes() {
    }

    static void install() {
        CloudServer.route("POST", "events", PushRoutes::createEvent);
        CloudServer.route("GET", "events", PushRoutes::events);
        CloudServer.route("GET", "events/{id}", call -> wrapEvent(ownEvent(call)));
        CloudServer.route("PUT", "events/{id}", PushRoutes::updateEvent);
        CloudServer.route("DELETE", "events/{id}", call -> {
            CloudStore.get().table("events").remove(ownEvent(call).get("id"));
            return null;
        });
        CloudServer.route("POST", "subscriptions", PushRoutes::subscribe);
        CloudServer.route("GET", "subscriptions", call -> subscriptionsOf(call.userId(), null));
        CloudServer.route("DELETE", "subscriptions/{id}", PushRoutes::unsubscribe);
    }

    private static JsonElement createEvent(Call call) throws CloudError {
        int userId = call.userId();
        if (!"push".equals(call.param("event[notification_type]"))) {
            throw new CloudError(422, "notification_type must be push");
        }
        String environment = call.param("event[environment]");
        if (!ENVIRONMENTS.contains(environment)) {
            throw new CloudError(422, "environment must be development or production");
        }
        String eventType = call.param("event[event_type]");
        if (eventType != null && !eventType.equals("one_shot")) {
            throw new CloudError(422, "event_type must be one_shot");
        }
        String message = call.param("event[message]");
        if (message == null) {
            throw new CloudError(422, "message can't be blank");
        }
        JsonObject event = new JsonObject();
        event.addProperty("user_id", userId);
        event.addProperty("notification_type", "push");
        event.addProperty("environment", environment);
        event.addProperty("event_type", "one_shot");
        event.addProperty("push_type", call.param("event[push_type]"));
        event.addProperty("active", !"false".equals(call.param("event[active]")));
        event.addProperty("message", decode(message));
        event.add("user_ids", userIds(call.param("event[user][ids]")));
        JsonObject tags = new JsonObject();
        for (String rule : TAG_RULES) {
            String list = call.param("event[user][tags][" + rule + "]");
            if (list != null) {
                tags.add(rule, strings(list));
            }
        }
        if (event.getAsJsonArray("user_ids").size() == 0 && tags.size() == 0) {
            throw new CloudError(422, "user ids or tags are required");
        }
        if (tags.size() > 0) {
            event.add("tags_query", tags);
        }
        schedule(call, event);
        CloudStore.get().table("events").insert(event);
        call.status(201);
        return wrapEvent(event);
    }

    /** A page of the user's events. */
    private static JsonElement events(Call call) throws CloudError {
        int userId = call.userId();
        return call.page(CloudStore.get().table("events").select(event -> event.get("user_id").getAsInt() == userId), PushRoutes::wrapEvent);
    }

    private static JsonElement updateEvent(Call call) throws CloudError {
        JsonObject event = ownEvent(call);
        if (call.param("event[active]") != null) {
            event.addProperty("active", "true".equals(call.param("event[active]")));
        }
        if (call.param("event[message]") != null) {
            event.addProperty("message", decode(call.param("event[message]")));
        }
        schedule(call, event);
        event.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        return wrapEvent(event);
    }

    /** A device's subscription; one that the device had before, for any user, is replaced. */
    private static JsonElement subscribe(Call call) throws CloudError {
        int userId = call.userId();
        if (!"gcm".equals(call.param("notification_channel"))) {
            throw new CloudError(422, "notification_channel must be gcm");
        }
        String token = call.param("push_token[client_identification_sequence]");
        String udid = call.param("device[udid]");
        String environment = call.param("push_token[environment]");
        if (token == null || token.isEmpty() || udid == null || udid.isEmpty()) {
            throw new CloudError(422, "push_token and device udid are required");
        }
        if (!ENVIRONMENTS.contains(environment)) {
            throw new CloudError(422, "environment must be development or production");
        }
        CloudStore.Table subscriptions = CloudStore.get().table("subscriptions");
        for (JsonObject old : subscriptions.select(s -> s.get("udid").getAsString().equals(udid))) {
            subscriptions.remove(old.get("id"));
        }
        JsonObject subscription = new JsonObject();
        subscription.addProperty("user_id", userId);
        subscription.addProperty("udid", udid);
        subscription.addProperty("platform", call.param("device[platform]") == null ? "android" : call.param("device[platform]"));
        subscription.addProperty("token", token);
        subscription.addProperty("environment", environment);
        subscriptions.insert(subscription);
        call.status(201);
        return subscriptionsOf(userId, udid);
    }

    private static JsonElement unsubscribe(Call call) throws CloudError {
        int userId = call.userId();
        CloudStore.Table subscriptions = CloudStore.get().table("subscriptions");
        JsonObject subscription = subscriptions.get(call.intVar("id"));
        if (subscription == null || subscription.get("user_id").getAsInt() != userId) {
            throw new CloudError(404, "Subscription not found");
        }
        subscriptions.remove(subscription.get("id"));
        return null;
    }

    /** The user's subscriptions (of one device when udid is given), as [{"subscription": ...}]. */
    private static JsonArray subscriptionsOf(int userId, String udid) {
        JsonArray list = new JsonArray();
        for (JsonObject subscription : CloudStore.get().table("subscriptions").select(s -> s.get("user_id").getAsInt() == userId
                && (udid == null || s.get("udid").getAsString().equals(udid)))) {
            JsonObject channel = new JsonObject();
            channel.addProperty("name", "gcm");
            JsonObject platform = new JsonObject();
            platform.add("name", subscription.get("platform"));
            JsonObject device = new JsonObject();
            device.add("udid", subscription.get("udid"));
            device.add("platform", platform);
            JsonObject shown = new JsonObject();
            shown.add("id", subscription.get("id"));
            shown.add("notification_channel", channel);
            shown.add("device", device);
            JsonObject item = new JsonObject();
            item.add("subscription", shown);
            list.add(item);
        }
        return list;
    }

    /** The event of the path's id, when the signed-in user created it. */
    private static JsonObject ownEvent(Call call) throws CloudError {
        int userId = call.userId();
        JsonObject event = CloudStore.get().table("events").get(call.intVar("id"));
        if (event == null || event.get("user_id").getAsInt() != userId) {
            throw new CloudError(404, "Event not found");
        }
        return event;
    }

    /** Name, dates (Unix seconds) and period, as the call sends them. */
    private static void schedule(Call call, JsonObject event) {
        if (call.param("event[name]") != null) {
            event.addProperty("name", call.param("event[name]"));
        }
        for (String field : new String[]{"date", "end_date", "period"}) {
            String value = call.param("event[" + field + "]");
            if (value != null) {
                event.addProperty(field, CloudServer.number(value, 0));
            }
        }
    }

    /** The user ids of a comma-separated list; each must be a user. */
    private static JsonArray userIds(String list) throws CloudError {
        JsonArray ids = new JsonArray();
        if (list == null) {
            return ids;
        }
        for (String id : list.split(",")) {
            JsonObject user = CloudStore.get().table("users").get(id.trim());
            if (user == null) {
                throw new CloudError(422, "User not found: " + id);
            }
            ids.add(user.get("id"));
        }
        return ids;
    }

    private static JsonArray strings(String list) {
        JsonArray strings = new JsonArray();
        for (String item : list.split(",")) {
            strings.add(item);
        }
        return strings;
    }

    private static String decode(String message) throws CloudError {
        try {
            return new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CloudError(422, "message must be Base64-encoded");
        }
    }

    private static JsonObject wrapEvent(JsonObject event) {
        JsonObject body = new JsonObject();
        body.add("event", event);
        return body;
    }
}
