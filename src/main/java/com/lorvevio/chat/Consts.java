/*
 * Gathers the string keys, endpoint names, date patterns and integer flags used across the chat
 * code into one class of constants with no logic. Each value is a compile-time constant, so Java
 * copies it into every class that reads it. Changing one therefore means recompiling those callers
 * too, not just this class.
 */
package com.lorvevio.chat;

@SuppressWarnings("WeakerAccess")
public class Consts {

    public static final String FORCE = "force";
    public static final String MODULE_IDENTIFIER = "moduleIdentifier";
    public static final String MODULE_CALL_NOTIFICATIONS = "WebRTCVideoChat";
    public static final String MODULE_SYSTEM_NOTIFICATIONS = "SystemNotifications";
    public static final String SEND_MESSAGE = "send_to_chat";
    public static final String SAVE_TO_HISTORY = "save_to_history";
    public static final String MARK_AS_READ = "mark_as_read";
    /**
     * Integer flag for an unread message. The read case uses MESSAGE_IS_READ further down, which
     * holds 1.
     */
    public static final int UNREAD_MESSAGE = 0;

    public static final String DIALOG_ENDPOINT = "Dialog";
    public static final String NOTIFICATIONS_ENDPOINT = "notifications";
    public static final String SUBSCRIBE_ENDPOINT = "subscribe";
    public static final String OCCUPANTS_ENDPOINT = "occupants";

    /**
     * Holds the same string as DIALOG_PHOTO_FIELD_NAME, so either constant yields the key photo.
     */
    public static final String DIALOG_PHOTO_URL = "photo";
    public static final String DIALOG_NAME = "name";
    public static final String DIALOG_TYPE = "type";
    public static final String DIALOG_OCCUPANTS = "occupants_ids";
    public static final String DIALOG_ADMINS = "admins";
    public static final String DIALOG_ADMINS_IDS = "admins_ids";

    /**
     * Format template for a key inside a dialog's custom data: String.format(DIALOG_DATA_PREFIX,
     * DIALOG_CUSTOM_DATA_CLASS_NAME_KEY) gives data[class_name].
     */
    public static final String DIALOG_DATA_PREFIX = "data[%s]";
    public static final String DIALOG_CUSTOM_DATA_CLASS_NAME_KEY = "class_name";

    public static final String DIALOG_OCCUPANTS_COUNT = "occupants_count";
    public static final String DIALOG_LAST_MESSAGE_FIELD_NAME = "last_message";
    public static final String DIALOG_LAST_MESSAGE_USER_ID_FIELD_NAME = "last_message_user_id";
    public static final String DIALOG_LAST_MESSAGE_DATE_SENT_FIELD_NAME = "last_message_date_sent";
    public static final String DIALOG_UNREAD_MESSAGES_COUNT_FIELD_NAME = "unread_messages_count";
    public static final String DIALOG_DESCRIPTION_FIELD_NAME = "description";
    public static final String DIALOG_XMPP_ROOM_JID_FIELD_NAME = "xmpp_room_jid";
    public static final String DIALOG_ID_FIELD_NAME = "_id";
    public static final String DIALOG_USER_ID_FIELD_NAME = "user_id";
    public static final String DIALOG_CUSTOM_DATA_FIELD_NAME = "data";
    public static final String DIALOG_PINNED_MSG_IDS = "pinned_messages_ids";
    public static final String DIALOG_PHOTO_FIELD_NAME = "photo";
    /**
     * In this SimpleDateFormat pattern, z writes the formatter's own time zone as a name or
     * offset, unlike the search pattern below.
     */
    public static final String DIALOG_SIMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";

    public static final String TOTAL = "total";
    public static final String CREATED_AT = "created_at";

    public static final String MESSAGE_ENDPOINT = "Message";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_DATE_SENT = "date_sent";

    public static final String SEARCH_CHAT_ENDPOINT = "search";
    public static final String SEARCH_CHAT_DIALOG_IDS = "chat_dialog_ids";
    public static final String SEARCH_CHAT_START_DATE = "start_date";
    public static final String SEARCH_CHAT_END_DATE = "end_date";
    public static final String SEARCH_CHAT_LIMIT = "limit";
    public static final String SEARCH_CHAT_SEARCH_TEXT = "search_text";
    /**
     * Here Z is quoted, so SimpleDateFormat prints a literal letter Z and converts nothing. A
     * formatted date only reads as UTC if the formatter's time zone is set to UTC.
     */
    public static final String SEARCH_CHAT_SIMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final int MESSAGE_IS_READ = 1;
    public static final String MARKABLE = "markable";

    public static final String PRESENCE_EXTENSION_ELEMENT_NAME = "x";
    /**
     * Together with the element name x above, this namespace identifies the presence extension
     * element inside XMPP stanzas.
     */
    public static final String PRESENCE_EXTENSION_NAMESPACE = "http://chat.lorvevio.com/presence_extension";

    public static final String CHAT_SENDER_ID = "sender_id";
    public static final String CHAT_RECIPIENT_ID = "recipient_id";
    public static final String CHAT_DIALOG_ID = "chat_dialog_id";
    public static final String CHAT_ENDPOINT = "chat";
    public static final String CHAT_MESSAGE = "message";
    public static final String CHAT_VIEWS_COUNT = "views_count";
    public static final String CHAT_MESSAGE_DELIVERED = "delivered";
    public static final String CHAT_MESSAGE_READ = "read";
    public static final String CHAT_MESSAGE_DELIVERED_IDS = "delivered_ids";
    public static final String CHAT_MESSAGE_READ_IDS = "read_ids";
    public static final String CHAT_ATTACHMENTS = "attachments";
    public static final String DIALOG_ID = "dialog_id";

    /**
     * 5222 is the port the XMPP standard assigns to client-to-server connections.
     */
    public static final int SECURED_TCP_PORT = 5222;
}
