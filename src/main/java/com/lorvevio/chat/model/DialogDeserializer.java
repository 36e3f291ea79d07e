/*
 * Builds a LorvevioChatDialog from a dialog JSON object by re-reading the Gson element with
 * org.json and passing each key to the matching setter; keys it does not know are skipped. Every
 * value is fetched with getString, and numeric keys are then parsed from that text. The "data"
 * object is handed to a separate Gson that uses DialogCustomDataDeserializer. A JSONException
 * anywhere is logged and rethrown as JsonParseException; otherwise initChatFromRest runs once on
 * the filled dialog before it is returned.
 */
package com.lorvevio.chat.model;

import com.lorvevio.core.helper.Lo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogDeserializer implements JsonDeserializer<LorvevioChatDialog> {
    @Override
    public LorvevioChatDialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LorvevioChatDialog chatDialog = new LorvevioChatDialog();

        try {
            JSONObject jsonObject = new JSONObject(json.toString());
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);

                if ("created_at".equals(key)) {
                    // The trailing "Z" becomes "UTC" so the z pattern letter reads it as a time
                    // zone name; for example "...T10:15:30Z" is parsed as "...T10:15:30UTC". A
                    // value that still fails to parse is only logged, and createdAt stays unset.
                    String correctFormatSDF = value.replace("Z", "UTC");

                    try {
                        chatDialog.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").
                                parse(correctFormatSDF));
                    } catch (ParseException e) {
                        Lo.g("Can't parse CreatedAt field in chat dialog");
                    }
                } else if ("updated_at".equals(key)) {
                    // Same conversion as created_at; on failure updatedAt stays unset.
                    String correctFormatSDF = value.replace("Z", "UTC");

                    try {
                        chatDialog.setUpdatedAt(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").
                                parse(correctFormatSDF));
                    } catch (ParseException e) {
                        Lo.g("Can't parse UpdatedAt field in chat dialog");
                    }
                } else if ("_id".equals(key)) {
                    chatDialog.setDialogId(String.valueOf(value));
                } else if ("last_message".equals(key)) {
                    // JSON null is skipped so the setter is never called with it; photo,
                    // xmpp_room_jid and description follow the same rule.
                    if (!jsonObject.isNull(key)) chatDialog.setLastMessage(value);
                } else if ("last_message_date_sent".equals(key)) {
                    // A value that is not a whole number, such as an empty string, leaves the
                    // field unset. last_message_user_id, unread_messages_count and occupants_count
                    // are handled the same way.
                    try {
                        chatDialog.setLastMessageDateSent(Long.parseLong(value));
                    } catch (NumberFormatException e) {
                    }
                } else if ("last_message_user_id".equals(key)) {
                    try {
                        chatDialog.setLastMessageUserId(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                    }
                } else if ("photo".equals(key)) {
                    if (!jsonObject.isNull(key)) chatDialog.setPhoto(String.valueOf(value));
                } else if ("type".equals(key)) {
                    // Unlike the guarded counters, a non-numeric type here, or user_id below,
                    // throws NumberFormatException. That is not a JSONException, so it leaves
                    // deserialize without being wrapped.
                    chatDialog.setType(LorvevioDialogType.parseByCode(Integer.parseInt(value)));
                } else if ("user_id".equals(key)) {
                    chatDialog.setUserId(Integer.parseInt(value));
                } else if ("xmpp_room_jid".equals(key)) {
                    if (!jsonObject.isNull(key)) chatDialog.setRoomJid(value);
                } else if ("unread_messages_count".equals(key)) {
                    try {
                        chatDialog.setUnreadMessageCount(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                    }

                } else if ("name".equals(key)) {
                    chatDialog.setName(value);
                } else if ("occupants_ids".equals(key)) {

                    ArrayList<Integer> occupantIdsList = new ArrayList<Integer>();

                    // optJSONArray yields null when the value is not an array (for example JSON
                    // null), and the list is then not set. A non-integer element makes getInt
                    // throw, which aborts the whole dialog as JsonParseException.
                    JSONArray jsonArray = jsonObject.optJSONArray(key);
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            occupantIdsList.add(jsonArray.getInt(i));
                        }

                        chatDialog.setOccupantsIds(occupantIdsList);
                    }
                } else if ("admins_ids".equals(key)) {
                    ArrayList<Integer> adminsIdsList = new ArrayList<Integer>();
                    JSONArray jsonArray = jsonObject.optJSONArray(key);
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            adminsIdsList.add(jsonArray.getInt(i));
                        }

                        chatDialog.setAdminsIds(adminsIdsList);
                    }
                } else if ("pinned_messages_ids".equals(key)) {
                    ArrayList<String> pinnedMessageIdsList = new ArrayList<String>();
                    // Message ids are kept as strings but are read the same way as the integer id
                    // arrays above.
                    JSONArray jsonArray = jsonObject.optJSONArray(key);
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            pinnedMessageIdsList.add(jsonArray.getString(i));
                        }

                        chatDialog.setPinnedMessagesIds(pinnedMessageIdsList);
                    }
                } else if ("data".equals(key)) {

                    // Registering DialogCustomDataDeserializer makes fromJson route the "data"
                    // text through it; this Gson is built anew each time the key is seen.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(LorvevioDialogCustomData.class,
                                    new DialogCustomDataDeserializer()).create();

                    LorvevioDialogCustomData dialogCustomData = gson.fromJson(value, LorvevioDialogCustomData.class);
                    chatDialog.setCustomData(dialogCustomData);

                } else if ("description".equals(key)) {
                    if (!jsonObject.isNull(key)) chatDialog.setDescription(String.valueOf(value));
                } else if ("occupants_count".equals(key)) {
                    try {
                        chatDialog.setOccupantsCount(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (JSONException e) {
            Lo.g(e);
            throw new JsonParseException(e);
        }

        // Called only after every key has been applied, so it sees the complete dialog; it is
        // skipped when deserialize throws.
        chatDialog.initChatFromRest();
        return chatDialog;
    }
}
