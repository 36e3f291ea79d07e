package com.lorvevio.chat.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads a message of the service: its own fields by name, markable as 1 or true, and every other
 * plain field as a custom property (the service keeps the properties a message was sent with as
 * fields of the message).
 */
public class ChatMessageDeserializer implements JsonDeserializer<LorvevioChatMessage> {

    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("_id", "chat_dialog_id", "message",
            "sender_id", "recipient_id", "date_sent", "attachments", "read_ids", "delivered_ids", "created_at",
            "updated_at", "markable", "read", "views_count"));

    @Override
    public LorvevioChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A plain Gson reads the annotated fields. Going through context would come back to this
        // deserializer.
        LorvevioChatMessage message = new Gson().fromJson(json, LorvevioChatMessage.class);
        JsonObject object = json.getAsJsonObject();

        Map<String, String> properties = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            // Nested objects, arrays and JSON null are skipped; only strings, numbers and booleans
            // become properties.
            if (!OWN_FIELDS.contains(field.getKey()) && field.getValue().isJsonPrimitive()) {
                // Numbers and booleans are kept as text: 5 gives "5", and true gives "true".
                properties.put(field.getKey(), field.getValue().getAsString());
            }
        }
        JsonElement markable = object.get("markable");
        // 0, false or any other text leaves the message not markable.
        boolean isMarkable = markable != null && markable.isJsonPrimitive()
                && ("1".equals(markable.getAsString()) || "true".equals(markable.getAsString()));
        message.setRestFields(isMarkable, properties);
        return message;
    }
}
