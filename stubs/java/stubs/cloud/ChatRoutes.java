/*
 * Chat routes of the SDK cloud stand-in (see CloudServer): dialogs (private, group and public;
 * read, counted, updated with their occupants and admins, deleted, subscribed to, notification
 * setting) and their messages (created, listed, counted, marked read or delivered, edited,
 * deleted, unread counts), and search. A group dialog has an XMPP room on XmppServer that passes
 * its messages to the occupants; a message created with send_to_chat=1 goes out over XMPP too, and
 * a chat message sent with save_to_history=1 joins the dialog's history here.
 *
 * Dialogs and messages are records of the "dialogs" and "messages" tables, their ids 24 hex digits.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

/**
 * Serves chat requests once install has registered its handlers with CloudServer; each handler
 * reads the call's parameters and works on JSON records fetched from CloudStore tables. Routes
 * that act on one given dialog, apart from deletion, check access through dialogFor, which answers
 * 404 for an unknown dialog and 403 for a non-public dialog the caller does not occupy. Messages
 * made over REST by createMessage and those taken from XMPP stanzas by saveFromChat both go
 * through store. store marks the sender as having read and received the message, and copies its
 * text, send date and sender onto the dialog as its last message. Message listings, searches and
 * unread counts skip messages whose deleted_for holds the viewer, and the dialog and message lists
 * are cut by the skip and limit parameters in page.
 */
final class ChatRoutes {

    private static final int PUBLIC = 1;
    private static final int PRIVATE = 3;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ATTACHMENT = Pattern.compile("attachments\\[(\\d+)\\]\\[([\\w-]+)\\]");
    private static final Set<String> MESSAGE_PARAMS = new HashSet<>(Arrays.asList("chat_dialog_id", "message",
            "recipient_id", "send_to_chat", "markable", "save_to_history"));
    private static final Set<String> CHAT_PARAMS = new HashSet<>(Arrays.asList("dialog_id", "date_sent",
            "save_to_history", "attachment"));

    private ChatRoutes() {
    }

    static void install() {
        CloudServer.route("POST", "chat/Dialog", ChatRoutes::createDialog);
        CloudServer.route("GET", "chat/Dialog", ChatRoutes::listDialogs);
        CloudServer.route("GET", "chat/Dialog/{id}/occupants", ChatRoutes::occupantsPage);
        CloudServer.route("GET", "chat/Dialog/{id}/notifications", ChatRoutes::notifications);
        CloudServer.route("PUT", "chat/Dialog/{id}/notifications", ChatRoutes::notifications);
        CloudServer.route("POST", "chat/Dialog/{id}/subscribe", call -> subscribe(call, true));
        CloudServer.route("DELETE", "chat/Dialog/{id}/subscribe", call -> subscribe(call, false));
        CloudServer.route("PUT", "chat/Dialog/{id}/admins", ChatRoutes::updateDialog);
        CloudServer.route("GET", "chat/Dialog/{id}", call -> show(dialogFor(call, call.var("id")), call.userId()));
        CloudServer.route("PUT", "chat/Dialog/{id}", ChatRoutes::updateDialog);
        CloudServer.route("DELETE", "chat/Dialog/{ids}", ChatRoutes::deleteDialogs);
        CloudServer.route("POST", "chat/Message", ChatRoutes::createMessage);
        CloudServer.route("GET", "chat/Message/unread", ChatRoutes::unread);
        CloudServer.route("GET", "chat/Message", ChatRoutes::listMessages);
        CloudServer.route("PUT", "chat/Message", ChatRoutes::updateMessages);
        CloudServer.route("PUT", "chat/Message/{ids}", ChatRoutes::updateMessages);
        CloudServer.route("DELETE", "chat/Message/{ids}", ChatRoutes::deleteMessages);
        CloudServer.route("GET", "chat/search", ChatRoutes::search);
    }

    // ---- records

    private static CloudStore.Table dialogs() {
        return CloudStore.get().table("dialogs");
    }

    private static CloudStore.Table messages() {
        return CloudStore.get().table("messages");
    }

    private static String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, RANDOM.nextLong());
    }

    static List<Integer> occupants(JsonObject dialog) {
        return numbers(dialog.getAsJsonArray("occupants_ids"));
    }

    static boolean isOccupant(JsonObject dialog, int userId) {
        return occupants(dialog).contains(userId);
    }

    static JsonObject dialogByRoom(String room) {
        return dialogs().find("xmpp_room_jid", room);
    }

    private static List<Integer> numbers(JsonArray array) {
        List<Integer> numbers = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                numbers.add(element.getAsInt());
            }
        }
        return numbers;
    }

    private static JsonArray array(Iterable<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        }
        return array;
    }

    /** The comma-separated ids of a parameter (all values of it), known users only when users is set. */
    private static List<String> list(List<String> values) {
        List<String> items = new ArrayList<>();
        for (String value : values) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static List<Integer> userIds(List<String> values) throws CloudError {
        List<Integer> ids = new ArrayList<>();
        for (String item : list(values)) {
            try {
                int id = Integer.parseInt(item);
                if (CloudStore.get().table("users").get(id) == null) {
                    throw new CloudError(422, "occupants_ids contains an unknown user " + id);
                }
                ids.add(id);
            } catch (NumberFormatException e) {
                throw new CloudError(422, "occupants_ids is invalid");
            }
        }
        return ids;
    }

    /** The dialog, to its occupants (and to anyone for a public one). */
    private static JsonObject dialogFor(Call call, String id) throws CloudError {
        int userId = call.userId();
        JsonObject dialog = dialogs().get(id);
        if (dialog == null) {
            throw new CloudError(404, "Dialog not found");
        }
        if (!isOccupant(dialog, userId) && dialog.get("type").getAsInt() != PUBLIC) {
            throw new CloudError(403, "You don't have access to this dialog");
        }
        return dialog;
    }

    private static JsonObject show(JsonObject dialog, int viewer) {
        JsonObject shown = dialog.deepCopy();
        shown.remove("id");
        shown.remove("notifications_off");
        shown.addProperty("unread_messages_count", unreadCount(dialog.get("_id").getAsString(), viewer));
        if (dialog.get("type").getAsInt() == PUBLIC) {
            shown.addProperty("occupants_count", occupants(dialog).size());
        }
        return shown;
    }

    private static JsonObject showMessage(JsonObject message) {
        JsonObject shown = message.deepCopy();
        shown.remove("id");
        shown.remove("deleted_for");
        return shown;
    }

    private static boolean hidden(JsonObject message, int userId) {
        return numbers(message.getAsJsonArray("deleted_for")).contains(userId);
    }

    private static int unreadCount(String dialogId, int userId) {
        return messages().select(m -> m.get("chat_dialog_id").getAsString().equals(dialogId)
                && m.get("sender_id").getAsInt() != userId && !numbers(m.getAsJsonArray("read_ids")).contains(userId)
                && !hidden(m, userId)).size();
    }

    private static JsonObject page(List<JsonObject> items, Call call, String listName) {
        int skip = Math.max(0, (int) CloudServer.number(call.param("skip"), 0));
        int limit = Math.max(1, (int) CloudServer.number(call.param("limit"), 100));
        JsonArray shown = new JsonArray();
        for (int i = skip; i < Math.min(items.size(), skip + limit); i++) {
            shown.add(items.get(i));
        }
        JsonObject body = new JsonObject();
        body.addProperty("total_entries", items.size());
        body.addProperty("skip", skip);
        body.addProperty("limit", limit);
        body.add(listName, shown);
        return body;
    }

    private static JsonObject count(int count) {
        JsonObject body = new JsonObject();
        body.addProperty("items_count", count);
        return body;
    }

    // ---- dialogs

    private static JsonElement createDialog(Call call) throws CloudError {
        int userId = call.userId();
        int type = (int) CloudServer.number(call.param("type"), 0);
        if (type < PUBLIC || type > PRIVATE) {
            throw new CloudError(422, "type is invalid");
        }
        Set<Integer> occupants = new LinkedHashSet<>();
        occupants.add(userId);
        occupants.addAll(userIds(call.params("occupants_ids")));
        if (type == PRIVATE) {
            if (occupants.size() != 2) {
                throw new CloudError(422, "A private dialog needs one other occupant");
            }
            List<JsonObject> existing = dialogs().select(d -> d.get("type").getAsInt() == PRIVATE
                    && new HashSet<>(occupants(d)).equals(occupants));
            if (!existing.isEmpty()) {
                return show(existing.get(0), userId);
            }
        } else if (call.param("name") == null || call.param("name").trim().isEmpty()) {
            throw new CloudError(422, "name can't be blank");
        }
        String id = newId();
        JsonObject dialog = new JsonObject();
        dialog.addProperty("id", id);
        dialog.addProperty("_id", id);
        dialog.addProperty("type", type);
        dialog.addProperty("user_id", userId);
        dialog.add("occupants_ids", array(type == PUBLIC ? Arrays.asList(userId) : occupants));
        dialog.add("admins_ids", array(userIds(call.params("admins_ids"))));
        dialog.add("pinned_messages_ids", array(list(call.params("pinned_messages_ids"))));
        if (type != PRIVATE) {
            dialog.addProperty("xmpp_room_jid", call.session().get("application_id").getAsInt() + "_" + id
                    + "@" + XmppServer.MUC_DOMAIN);
        }
        applyFields(call, dialog);
        dialogs().insert(dialog);
        call.status(201);
        return show(dialog, userId);
    }

    /** name, photo, description and data[...] custom fields, when sent. */
    private static void applyFields(Call call, JsonObject dialog) {
        for (String field : new String[] {"name", "photo", "description"}) {
            if (call.param(field) != null) {
                dialog.addProperty(field, call.param(field));
            }
        }
        for (Map.Entry<String, List<String>> param : call.params().entrySet()) {
            String key = param.getKey();
            if (key.startsWith("data[") && key.endsWith("]")) {
                if (!dialog.has("data")) {
                    dialog.add("data", new JsonObject());
                }
                dialog.getAsJsonObject("data").addProperty(key.substring(5, key.length() - 1), param.getValue().get(0));
            }
        }
    }

    private static JsonElement listDialogs(Call call) throws CloudError {
        int userId = call.userId();
        int type = (int) CloudServer.number(call.param("type"), 0);
        List<JsonObject> mine = dialogs().select(d -> isOccupant(d, userId) && (type == 0 || d.get("type").getAsInt() == type));
        if ("1".equals(call.param("count"))) {
            return count(mine.size());
        }
        mine.sort(Comparator.comparing((JsonObject d) -> d.get("updated_at").getAsString()).reversed());
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject dialog : mine) {
            shown.add(show(dialog, userId));
        }
        return page(shown, call, "items");
    }

    /**
     * Owners and admins change the fields, occupants (plain occupants_ids replace them, then
     * push_all/pull_all) and pinned messages; the owner changes admins; an occupant may pull
     * itself (leave). A private dialog keeps its two occupants.
     */
    private static JsonElement updateDialog(Call call) throws CloudError {
        int userId = call.userId();
        JsonObject dialog = dialogFor(call, call.var("id"));
        boolean owner = dialog.get("user_id").getAsInt() == userId;
        List<Integer> admins = numbers(dialog.getAsJsonArray("admins_ids"));
        boolean admin = owner || admins.contains(userId);
        List<String> occupants = changed(call, "occupants_ids", dialog);
        List<String> newAdmins = changed(call, "admins_ids", dialog);
        boolean leaving = call.params("push_all[occupants_ids][]").isEmpty()
                && list(call.params("pull_all[occupants_ids][]")).equals(Arrays.asList(String.valueOf(userId)));

        if (!admin && !leaving || !owner && !new HashSet<>(userIds(newAdmins)).equals(new HashSet<>(admins))) {
            throw new CloudError(403, "You don't have permission to update this dialog");
        }
        if (dialog.get("type").getAsInt() == PRIVATE && !new HashSet<>(userIds(occupants)).equals(new HashSet<>(occupants(dialog)))) {
            throw new CloudError(422, "Occupants of a private dialog can't be changed");
        }
        if (leaving) {
            List<Integer> remaining = occupants(dialog);
            remaining.remove(Integer.valueOf(userId));
            dialog.add("occupants_ids", array(remaining));
        } else {
            applyFields(call, dialog);
            dialog.add("pinned_messages_ids", array(changed(call, "pinned_messages_ids", dialog)));
            dialog.add("admins_ids", array(userIds(newAdmins)));
            dialog.add("occupants_ids", array(userIds(occupants)));
        }
        dialog.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        return show(dialog, userId);
    }

    /**
     * A list field after an update: the plain parameter replaces the dialog's value, then
     * push_all[field][] adds and pull_all[field][] removes.
     */
    private static List<String> changed(Call call, String field, JsonObject dialog) {
        Set<String> values = new LinkedHashSet<>();
        if (call.param(field) != null) {
            values.addAll(list(call.params(field)));
        } else if (dialog.has(field)) {
            for (JsonElement element : dialog.getAsJsonArray(field)) {
                values.add(element.getAsString());
            }
        }
        values.addAll(list(call.params("push_all[" + field + "][]")));
        values.removeAll(list(call.params("pull_all[" + field + "][]")));
        return new ArrayList<>(values);
    }

    /**
     * With force=1 the owner deletes a dialog for everyone; without it an occupant leaves it. One
     * id answers with an error status when it fails; several are sorted into the lists.
     */
    private static JsonElement deleteDialogs(Call call) throws CloudError {
        int userId = call.userId();
        boolean force = "1".equals(call.param("force"));
        JsonObject body = deletedLists();
        List<String> ids = list(Arrays.asList(call.var("ids")));
        for (String id : ids) {
            JsonObject dialog = dialogs().get(id);
            if (dialog == null || !isOccupant(dialog, userId)) {
                body.getAsJsonArray("not_found").add(id);
            } else if (force && dialog.get("user_id").getAsInt() != userId) {
                body.getAsJsonArray("wrong_permissions").add(id);
            } else {
                List<Integer> occupants = occupants(dialog);
                occupants.remove(Integer.valueOf(userId));
                dialog.add("occupants_ids", array(occupants));
                if (force || occupants.isEmpty()) {
                    dialogs().remove(id);
                    for (JsonObject message : messages().select(m -> m.get("chat_dialog_id").getAsString().equals(id))) {
                        messages().remove(message.get("id"));
                    }
                }
                body.getAsJsonArray("successfully_deleted").add(id);
            }
        }
        return singleOrLists(ids, body);
    }

    private static JsonObject deletedLists() {
        JsonObject body = new JsonObject();
        body.add("successfully_deleted", new JsonArray());
        body.add("not_found", new JsonArray());
        body.add("wrong_permissions", new JsonArray());
        return body;
    }

    private static JsonElement singleOrLists(List<String> ids, JsonObject body) throws CloudError {
        if (ids.size() == 1 && body.getAsJsonArray("not_found").size() == 1) {
            throw new CloudError(404, "Not found");
        }
        if (ids.size() == 1 && body.getAsJsonArray("wrong_permissions").size() == 1) {
            throw new CloudError(403, "You don't have permission to delete it");
        }
        return body;
    }

    private static JsonElement occupantsPage(Call call) throws CloudError {
        JsonObject dialog = dialogFor(call, call.var("id"));
        int page = Math.max(1, (int) CloudServer.number(call.param("page"), 1));
        int perPage = Math.max(1, (int) CloudServer.number(call.param("per_page"), 10));
        List<Integer> occupants = occupants(dialog);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(occupants.size(), page * perPage); i++) {
            JsonObject item = new JsonObject();
            item.add("user", CloudStore.publicUser(CloudStore.get().table("users").get(occupants.get(i))));
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("current_page", page);
        body.addProperty("per_page", perPage);
        body.addProperty("total_entries", occupants.size());
        body.add("items", items);
        return body;
    }

    private static JsonElement notifications(Call call) throws CloudError {
        int userId = call.userId();
        JsonObject dialog = dialogFor(call, call.var("id"));
        Set<Integer> off = new LinkedHashSet<>(numbers(dialog.getAsJsonArray("notifications_off")));
        if ("PUT".equals(call.method)) {
            if ("0".equals(call.param("enabled"))) {
                off.add(userId);
            } else {
                off.remove(userId);
            }
            dialog.add("notifications_off", array(off));
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("enabled", off.contains(userId) ? 0 : 1);
        JsonObject body = new JsonObject();
        body.add("notifications", settings);
        return body;
    }

    /** Public dialogs only: subscribing makes the user an occupant, unsubscribing ends that. */
    private static JsonElement subscribe(Call call, boolean subscribe) throws CloudError {
        int userId = call.userId();
        JsonObject dialog = dialogFor(call, call.var("id"));
        if (dialog.get("type").getAsInt() != PUBLIC) {
            throw new CloudError(422, "Only public dialogs can be subscribed to");
        }
        Set<Integer> occupants = new LinkedHashSet<>(occupants(dialog));
        if (subscribe) {
            occupants.add(userId);
        } else {
            occupants.remove(userId);
        }
        dialog.add("occupants_ids", array(occupants));
        return show(dialog, userId);
    }

    // ---- messages

    /** The private dialog of the two users, made when they have none. */
    private static JsonObject privateDialog(int userId, int other) {
        Set<Integer> pair = new HashSet<>(Arrays.asList(userId, other));
        List<JsonObject> existing = dialogs().select(d -> d.get("type").getAsInt() == PRIVATE && new HashSet<>(occupants(d)).equals(pair));
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        String id = newId();
        JsonObject dialog = new JsonObject();
        dialog.addProperty("id", id);
        dialog.addProperty("_id", id);
        dialog.addProperty("type", PRIVATE);
        dialog.addProperty("user_id", userId);
        dialog.add("occupants_ids", array(Arrays.asList(userId, other)));
        return dialogs().insert(dialog);
    }

    /** Stores the message in its dialog's history and makes it the dialog's last message. */
    private static JsonObject store(JsonObject dialog, JsonObject message, int senderId) {
        message.addProperty("chat_dialog_id", dialog.get("_id").getAsString());
        message.addProperty("sender_id", senderId);
        if (dialog.get("type").getAsInt() == PRIVATE) {
            for (int occupant : occupants(dialog)) {
                if (occupant != senderId) {
                    message.addProperty("recipient_id", occupant);
                }
            }
        }
        message.add("read_ids", array(Arrays.asList(senderId)));
        message.add("delivered_ids", array(Arrays.asList(senderId)));
        if (message.has("message")) {
            dialog.add("last_message", message.get("message"));
        }
        dialog.add("last_message_date_sent", message.get("date_sent"));
        dialog.addProperty("last_message_user_id", senderId);
        dialog.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        return messages().insert(message);
    }

    private static JsonElement createMessage(Call call) throws CloudError {
        int userId = call.userId();
        JsonObject dialog;
        if (call.param("chat_dialog_id") != null) {
            dialog = dialogFor(call, call.param("chat_dialog_id"));
            if (!isOccupant(dialog, userId)) {
                throw new CloudError(403, "You are not an occupant of this dialog");
            }
        } else if (call.param("recipient_id") != null) {
            dialog = privateDialog(userId, userIds(call.params("recipient_id")).get(0));
        } else {
            throw new CloudError(422, "chat_dialog_id or recipient_id is required");
        }
        String id = newId();
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("_id", id);
        message.addProperty("message", call.param("message"));
        message.addProperty("date_sent", System.currentTimeMillis() / 1000);
        JsonArray attachments = new JsonArray();
        for (Map.Entry<String, List<String>> param : call.params().entrySet()) {
            Matcher attachment = ATTACHMENT.matcher(param.getKey());
            if (attachment.matches()) {
                int index = Integer.parseInt(attachment.group(1));
                while (attachments.size() <= index) {
                    attachments.add(new JsonObject());
                }
                attachments.get(index).getAsJsonObject().addProperty(attachment.group(2), param.getValue().get(0));
            } else if (!MESSAGE_PARAMS.contains(param.getKey())) {
                message.addProperty(param.getKey(), param.getValue().get(0));
            }
        }
        message.add("attachments", attachments);
        if ("1".equals(call.param("markable"))) {
            message.addProperty("markable", 1);
        }
        store(dialog, message, userId);
        if ("1".equals(call.param("send_to_chat"))) {
            sendToChat(dialog, message, userId);
        }
        call.status(201);
        return showMessage(message);
    }

    /** The message as the SDK sends it over XMPP, to the recipient or through the dialog's room. */
    private static void sendToChat(JsonObject dialog, JsonObject record, int senderId) {
        boolean isPrivate = dialog.get("type").getAsInt() == PRIVATE;
        XmppElement extra = new XmppElement("extraParams", "jabber:client")
                .add(new XmppElement("dialog_id", null).text(dialog.get("_id").getAsString()))
                .add(new XmppElement("date_sent", null).text(record.get("date_sent").getAsString()));
        for (Map.Entry<String, JsonElement> field : record.entrySet()) {
            if (!Arrays.asList("id", "_id", "message", "date_sent", "attachments", "markable", "chat_dialog_id", "sender_id",
                    "recipient_id", "read_ids", "delivered_ids", "created_at", "updated_at").contains(field.getKey())) {
                extra.add(new XmppElement(field.getKey(), null).text(field.getValue().getAsString()));
            }
        }
        for (JsonElement attachment : record.getAsJsonArray("attachments")) {
            XmppElement element = new XmppElement("attachment", null);
            for (Map.Entry<String, JsonElement> field : attachment.getAsJsonObject().entrySet()) {
                element.attr(field.getKey(), field.getValue().getAsString());
            }
            extra.add(element);
        }
        XmppElement message = new XmppElement("message", null).attr("id", record.get("_id").getAsString())
                .attr("type", isPrivate ? "chat" : "groupchat").add(extra);
        if (record.has("message") && !record.get("message").isJsonNull()) {
            message.add(new XmppElement("body", null).text(record.get("message").getAsString()));
        }
        if (record.has("markable")) {
            message.add(new XmppElement("markable", "urn:xmpp:chat-markers:0"));
        }
        if (isPrivate) {
            XmppServer.toUser(record.get("recipient_id").getAsInt(), senderId, message);
        } else {
            XmppServer.toRoom(dialog, senderId, message);
        }
    }

    /** A chat message with save_to_history=1 and the id of a dialog its sender occupies joins that dialog's history. */
    static void saveFromChat(int senderId, XmppElement stanza) {
        XmppElement extra = stanza.child("extraParams", "jabber:client");
        if (extra == null || !"1".equals(extra.childText("save_to_history")) || extra.childText("dialog_id") == null) {
            return;
        }
        JsonObject dialog = dialogs().get(extra.childText("dialog_id"));
        if (dialog == null || !isOccupant(dialog, senderId)) {
            return;
        }
        String id = stanza.attr("id") != null && messages().get(stanza.attr("id")) == null ? stanza.attr("id") : newId();
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("_id", id);
        message.addProperty("message", stanza.childText("body"));
        String sent = extra.childText("date_sent");
        message.addProperty("date_sent", sent != null && sent.matches("\\d+") ? Long.parseLong(sent) : System.currentTimeMillis() / 1000);
        JsonArray attachments = new JsonArray();
        for (XmppElement child : extra.children) {
            if ("attachment".equals(child.name)) {
                JsonObject attachment = new JsonObject();
                for (Map.Entry<String, String> attribute : child.attributes.entrySet()) {
                    attachment.addProperty(attribute.getKey(), attribute.getValue());
                }
                attachments.add(attachment);
            } else if (!CHAT_PARAMS.contains(child.name)) {
                message.addProperty(child.name, child.text);
            }
        }
        message.add("attachments", attachments);
        if (stanza.child("markable", "urn:xmpp:chat-markers:0") != null) {
            message.addProperty("markable", 1);
        }
        store(dialog, message, senderId);
    }

    private static JsonElement listMessages(Call call) throws CloudError {
        int userId = call.userId();
        if (call.param("chat_dialog_id") == null) {
            throw new CloudError(422, "chat_dialog_id is required");
        }
        String dialogId = dialogFor(call, call.param("chat_dialog_id")).get("_id").getAsString();
        List<JsonObject> found = messages().select(m -> m.get("chat_dialog_id").getAsString().equals(dialogId) && !hidden(m, userId));
        if ("1".equals(call.param("count"))) {
            return count(found.size());
        }
        found.sort(Comparator.comparingLong(m -> m.get("date_sent").getAsLong()));
        JsonObject body = page(found, call, "items");
        JsonArray shown = new JsonArray();
        for (JsonElement message : body.getAsJsonArray("items")) {
            if (!"0".equals(call.param("mark_as_read"))) {
                markRead(message.getAsJsonObject(), "read_ids", userId);
            }
            shown.add(showMessage(message.getAsJsonObject()));
        }
        body.add("items", shown);
        return body;
    }

    private static void markRead(JsonObject message, String field, int userId) {
        Set<Integer> ids = new LinkedHashSet<>(numbers(message.getAsJsonArray(field)));
        ids.add(userId);
        message.add(field, array(ids));
    }

    /** read=1 and delivered=1 mark the messages (all the dialog's without ids); message= edits the user's own one. */
    private static JsonElement updateMessages(Call call) throws CloudError {
        int userId = call.userId();
        if (call.param("chat_dialog_id") == null) {
            throw new CloudError(422, "chat_dialog_id is required");
        }
        String dialogId = dialogFor(call, call.param("chat_dialog_id")).get("_id").getAsString();
        List<JsonObject> selected = new ArrayList<>();
        if (call.var("ids") == null) {
            selected.addAll(messages().select(m -> m.get("chat_dialog_id").getAsString().equals(dialogId)));
        } else {
            for (String id : list(Arrays.asList(call.var("ids")))) {
                JsonObject message = messages().get(id);
                if (message == null || !message.get("chat_dialog_id").getAsString().equals(dialogId)) {
                    throw new CloudError(404, "Message " + id + " not found");
                }
                selected.add(message);
            }
        }
        String text = call.param("message");
        for (JsonObject message : selected) {
            if (text != null && message.get("sender_id").getAsInt() != userId) {
                throw new CloudError(403, "Only the sender can edit a message");
            }
        }
        for (JsonObject message : selected) {
            if ("1".equals(call.param("read"))) {
                markRead(message, "read_ids", userId);
            }
            if ("1".equals(call.param("delivered"))) {
                markRead(message, "delivered_ids", userId);
            }
            if (text != null) {
                message.addProperty("message", text);
                message.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
            }
        }
        return null;
    }

    /** With force=1 the sender deletes a message for everyone; without it, for the user only. */
    private static JsonElement deleteMessages(Call call) throws CloudError {
        int userId = call.userId();
        boolean force = "1".equals(call.param("force"));
        JsonObject body = deletedLists();
        List<String> ids = list(Arrays.asList(call.var("ids")));
        for (String id : ids) {
            JsonObject message = messages().get(id);
            JsonObject dialog = message == null ? null : dialogs().get(message.get("chat_dialog_id").getAsString());
            if (dialog == null || !isOccupant(dialog, userId) || hidden(message, userId)) {
                body.getAsJsonArray("not_found").add(id);
            } else if (force && message.get("sender_id").getAsInt() != userId) {
                body.getAsJsonArray("wrong_permissions").add(id);
            } else {
                if (force) {
                    messages().remove(id);
                } else {
                    markRead(message, "deleted_for", userId);
                }
                body.getAsJsonArray("successfully_deleted").add(id);
            }
        }
        return singleOrLists(ids, body);
    }

    /** {"total": n, "<dialog id>": n, ...} over the given dialogs, or all of the user's. */
    private static JsonElement unread(Call call) throws CloudError {
        int userId = call.userId();
        List<String> ids = list(call.params("chat_dialog_ids"));
        if (ids.isEmpty()) {
            for (JsonObject dialog : dialogs().select(d -> isOccupant(d, userId))) {
                ids.add(dialog.get("_id").getAsString());
            }
        }
        JsonObject body = new JsonObject();
        int total = 0;
        for (String id : ids) {
            int count = unreadCount(id, userId);
            body.addProperty(id, count);
            total += count;
        }
        body.addProperty("total", total);
        return body;
    }

    /**
     * The user's dialogs whose name, messages whose text, and occupants of those dialogs whose name
     * or login contain the text (any case), within chat_dialog_ids, start_date and end_date.
     */
    private static JsonElement search(Call call) throws CloudError {
        int userId = call.userId();
        String text = call.param("search_text");
        if (text == null || text.trim().isEmpty()) {
            throw new CloudError(422, "search_text can't be blank");
        }
        String needle = text.toLowerCase();
        List<String> within = list(call.params("chat_dialog_ids"));
        long start;
        long end;
        try {
            start = call.param("start_date") == null ? 0 : CloudStore.parseDate(call.param("start_date")) / 1000;
            end = call.param("end_date") == null ? Long.MAX_VALUE : CloudStore.parseDate(call.param("end_date")) / 1000;
        } catch (IllegalArgumentException e) {
            throw new CloudError(422, "start_date or end_date is invalid");
        }
        int limit = Math.max(1, (int) CloudServer.number(call.param("limit"), 100));
        List<JsonObject> mine = dialogs().select(d -> isOccupant(d, userId)
                && (within.isEmpty() || within.contains(d.get("_id").getAsString())));
        JsonArray dialogs = new JsonArray();
        JsonArray messages = new JsonArray();
        JsonArray users = new JsonArray();
        Set<Integer> people = new LinkedHashSet<>();
        for (JsonObject dialog : mine) {
            if (dialog.has("name") && dialog.get("name").getAsString().toLowerCase().contains(needle)) {
                dialogs.add(show(dialog, userId));
            }
            people.addAll(occupants(dialog));
            String dialogId = dialog.get("_id").getAsString();
            for (JsonObject message : messages().select(m -> m.get("chat_dialog_id").getAsString().equals(dialogId)
                    && !hidden(m, userId) && m.has("message") && !m.get("message").isJsonNull()
                    && m.get("message").getAsString().toLowerCase().contains(needle)
                    && m.get("date_sent").getAsLong() >= start && m.get("date_sent").getAsLong() <= end)) {
                if (messages.size() < limit) {
                    messages.add(showMessage(message));
                }
            }
        }
        for (int person : people) {
            JsonObject user = CloudStore.get().table("users").get(person);
            if (contains(user, "full_name", needle) || contains(user, "login", needle)) {
                JsonObject item = new JsonObject();
                item.add("user", CloudStore.publicUser(user));
                users.add(item);
            }
        }
        JsonObject body = new JsonObject();
        body.add("dialogs", dialogs);
        body.add("messages", messages);
        body.add("users", users);
        return body;
    }

    private static boolean contains(JsonObject record, String field, String needle) {
        return record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().toLowerCase().contains(needle);
    }
}
