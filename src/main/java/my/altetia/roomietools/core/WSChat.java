/*
 * Keeps one WebSocket connection to the chat server for the chat the user has open, and turns its
 * JSON events into calls on a WSChatCallback. startWSChat builds a wss address from the configured
 * server URL and the access token, then connects and blocks until the connection is ready. After
 * connecting, it checks the TLS peer against the host. When the connection opens, guestRegister
 * sends a user_register message. onMessage reads each event twice: first to decode its data into a
 * ChatItem and pick an event type, then to drop events for another chat or staff id and forward
 * the rest.
 */
package my.altetia.roomietools.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import my.altetia.roomietools.model.ChatItem;
import my.altetia.roomietools.model.GroupInfoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSChat {

    /**
     * Sent as in_chat_window by guestRegister. onOpen picks one of these two values from
     * DataHolder.isChatVisible.
     */
    public static int IN_CHAT_WINDOW = 1;
    public static int OUTSIDE_CHAT_WINDOW = 2;

    /**
     * Appended after "host:", so it supplies the port, the path and the query key. The access
     * token is appended right after it.
     */
    private String WEBSOCKET_CHAT_SERVER = "9010/chat?access_token=";

    /**
     * A new client replaces this one on each successful start. It stays null until the first
     * start.
     */
    public WebSocketClient webSocketChat;

    /**
     * Volatile because setCallback runs on the app's threads while the listener methods read this
     * field on the client's own thread.
     */
    volatile WSChatCallback callback;

    public void startWSChat() {

        URI uri;
        String wsLink = ToolsConfig.getServerUrl();
        int i = wsLink.indexOf("/api");
        String result = "wss://" +wsLink.substring(0, i) +  ":" + WEBSOCKET_CHAT_SERVER + Core.getInstance().getDataHolder().getAccessToken();

        // If the address is not a valid URI, the error is printed and no client is created, so
        // webSocketChat keeps its previous value.
        try {
            uri = new URI(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        try {
            webSocketChat = new WebSocketClient(uri, new Draft_6455()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                        // Registers with the current window state and chat_history set to 1, so
                        // the server is asked for history on every (re)connect.
                        boolean isVisible = Core.getInstance().getDataHolder().isChatVisible();
                        if(isVisible)
                        guestRegister(IN_CHAT_WINDOW, true);
                        else
                        guestRegister(OUTSIDE_CHAT_WINDOW, true);

                }

                @Override
                public void onMessage(final String dataReceived) {
                    Gson gson = new Gson();
                    try {
                        // These local codes become the eventType given to threadSafeSetItems.
                        // Events that match none of the cases keep eventType 0.
                        final int CHAT_DELIVERY_STATUS = 1;
                        final int CHAT_MESSAGE = 2;
                        final int CHAT_ALL_HISTORY = 3;

                        JSONObject jsonObject = new JSONObject(dataReceived);
                        String eventName = jsonObject.optString("event");
                        ChatItem chat = null;
                        int eventType = 0;
                        // The delivery-status and message events return early when data is missing
                        // or decodes to null, so the second switch can use chat without a null
                        // check. History and group events are decoded later, and unknown events
                        // reach no case below.
                        switch (eventName) {
                            case "guest_delivery_status":
                            case "staff_delivery_status":
                            case "user_incoming_request_status":
                                JSONObject dataObj = jsonObject.optJSONObject("data");
                                if (dataObj != null) {
                                    chat = gson.fromJson(dataObj.toString(), ChatItem.class);
                                }
                                if (chat == null) {
                                    return;
                                }
                                eventType = CHAT_DELIVERY_STATUS;
                                break;
                            case "user_register":
                            case "guest_message":
                            case "staff_message":
                            case "user_message":
                                dataObj = jsonObject.optJSONObject("data");
                                if (dataObj != null) {
                                    chat = gson.fromJson(dataObj.toString(), ChatItem.class);
                                }
                                if (chat == null) {
                                    return;
                                }
                                eventType = CHAT_MESSAGE;
                                break;
                            case "chat_history":
                            case "chat_staff_history":
                                eventType = CHAT_ALL_HISTORY;
                                break;
                            case "group_update":
                            case "group_remove":
                                break;
                        }

                        // Messages that arrive before setCallback, or after it is given null, are
                        // parsed and then dropped.
                        if (callback == null) {
                            return;
                        }
                        // events that belong to another chat are ignored
                        switch (eventName) {
                            case "user_register":
                                callback.onGuestRegistered(chat);
                                break;
                            case "staff_message":
                                // Staff messages are matched on the staff id held in DataHolder,
                                // not on the chat id.
                                if(chat.getChat_staff_id() != Core.getInstance().getDataHolder().getChat_staff_id())
                                {
                                    return;
                                }
                                 callback.threadSafeSetItems(eventType, null, chat);
                                 break;

                            case "guest_message":
                            case "user_message":
                                // getChatId returns a String that is parsed on every message. A
                                // non-numeric id throws NumberFormatException, which the outer
                                // catch logs.
                                if(chat.getChat_id() != Integer.parseInt(Core.getInstance().getDataHolder().getChatId()))
                                {
                                    return;
                                }
                                callback.threadSafeSetItems(eventType, null, chat);
                                break;

                            case "guest_delivery_status":
                            case "staff_delivery_status":
                            case "user_incoming_request_status":
                                // The three status events share this branch. staff_delivery_status
                                // is matched on staff id, and the other two on chat id.
                                if(eventName.equals("staff_delivery_status"))
                                {
                                    if(chat.getChat_staff_id() != Core.getInstance().getDataHolder().getChat_staff_id())
                                    {
                                        return;
                                    }
                                }
                                else
                                {
                                    if(chat.getChat_id() != Integer.parseInt(Core.getInstance().getDataHolder().getChatId()))
                                    {
                                        return;
                                    }
                                }
                                callback.threadSafeSetItems(eventType, null, chat);
                                break;
                            case "chat_history":
                            case "chat_staff_history":
                                // getJSONArray throws if data is missing or not an array, and the
                                // outer catch then logs the message and drops it.
                                JSONArray array = jsonObject.getJSONArray("data");
                                Type listType = new TypeToken<List<ChatItem>>() {
                                }.getType();

                                List<ChatItem> allChatHistory = gson.fromJson(array.toString(), listType);
                                // only the first item is checked
                                if(eventName.equals("chat_history")) {
                                    // An empty history never enters the loop, so it passes the
                                    // check and is forwarded as an empty list.
                                    for (ChatItem chatItem : allChatHistory) {
                                       if(chatItem.getChat_id() != Integer.parseInt(Core.getInstance().getDataHolder().getChatId()))
                                       {
                                           return;
                                       }
                                        break;
                                    }
                                }
                                else
                                    {
                                        for (ChatItem chatItem : allChatHistory) {
                                            if(chatItem.getChat_staff_id() != Core.getInstance().getDataHolder().getChat_staff_id())
                                            {
                                                return;
                                            }
                                            break;
                                        }

                                    }


                                // For history the list is passed and the single item is null, the
                                // reverse of the single-message calls above.
                                callback.threadSafeSetItems(eventType, allChatHistory, null);
                                break;
                            case "group_update":
                                // group_update needs data with an int chat_staff_id and the
                                // groupData and participants objects. A missing key throws, and
                                // the outer catch handles it.
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                if( dataObject.getInt("chat_staff_id") != Core.getInstance().getDataHolder().getChat_staff_id())
                                    return;
                                JSONObject groupDataObject = dataObject.getJSONObject("groupData");
                                JSONObject participantsObject = dataObject.getJSONObject("participants");
                                GroupInfoModel.GroupData groupData =  gson.fromJson(groupDataObject.toString(), GroupInfoModel.GroupData.class);
                                GroupInfoModel.Participants participants =  gson.fromJson(participantsObject.toString(), GroupInfoModel.Participants.class);
                                callback.onGroupUpdate(groupData, participants);
                                break;
                            // group_remove uses only the participants object, after the same
                            // staff-id check as group_update.
                            case "group_remove":
                                dataObject = jsonObject.getJSONObject("data");
                                if( dataObject.getInt("chat_staff_id") != Core.getInstance().getDataHolder().getChat_staff_id())
                                    return;
                                participantsObject = dataObject.getJSONObject("participants");
                                participants =  gson.fromJson(participantsObject.toString(), GroupInfoModel.Participants.class);
                                callback.onStaffRemoved(participants);
                                break;



                        }
                    } catch (Exception e) {
                        // Covers errors from parsing and from the callback methods alike. In both
                        // cases the message is logged and skipped.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    // Fires on any close, whether the server or closeChatWebSocketConnection
                    // starts it.
                    if (callback != null) callback.onClosedWebsocket();
                }

                @Override
                public void onError(Exception e) {
                }
            };

            // Blocks the calling thread until the handshake succeeds or fails. Call it off the
            // main thread.
            webSocketChat.connectBlocking();
            // Checks the TLS session's peer against the host part of the server URL (the same
            // substring used for the address) with the platform's default HostnameVerifier.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocket socket = (SSLSocket) webSocketChat.getSocket();
            if (socket != null) {
                SSLSession session = socket.getSession();

                if (!hv.verify(wsLink.substring(0,i), session)) {
                    throw new SSLHandshakeException("Expected websocket.org, found " + session.getPeerPrincipal());
                }
            } else {
                // A null socket means there is no TLS socket to check, and the client is closed.
                if (webSocketChat != null)
                    webSocketChat.close();
            }
        } catch (SSLHandshakeException ssle) {
            // A hostname mismatch closes the connection. Any other exception, such as an
            // interruption of connectBlocking, is swallowed with no log.
            if (webSocketChat != null)
                webSocketChat.close();
        } catch (Exception e) {
        }
    }

    public void setCallback(WSChatCallback callback) {
        this.callback = callback;
    }

    /**
     * Serialized on this instance, so two calls through here cannot build clients at the same
     * time. Direct calls to startWSChat are not serialized.
     */
    public synchronized void startWebSocketChat(String from) {
        startWSChat();
    }

    public void closeChatWebSocketConnection() {
        if (webSocketChat != null) {

            // Raises the calling thread's Android priority before the blocking close and does not
            // restore it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            try {
                webSocketChat.closeBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isChatWebSocketOpen() {
        // getConnection is only called once the client is known to be non-null.
        return webSocketChat != null && webSocketChat.getConnection().isOpen();
    }

    /**
     * Re-sends user_register with a new window state. callChatHistory becomes the chat_history
     * flag. Nothing is sent unless the connection is open.
     */
    public void updateChatWindowStatus(int in_chat, boolean callChatHistory) {
        try {
            if (isChatWebSocketOpen()) {
                guestRegister(in_chat, callChatHistory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: at UTC+2 the offset is 7200000 and timezone is "+7200000". At UTC-5 it is
     * "-18000000", because valueOf keeps the sign. At UTC it is "+0". An in_chat of 0 sends an
     * empty string. chat_staff_id is empty unless this is a staff chat. The message is built but
     * not sent when the connection is closed.
     */
    public void guestRegister(int in_chat, boolean send) {
        // Offset from UTC in milliseconds at the current instant, so daylight saving time is
        // included.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event", "user_register");
            jsonObject.put("user_id", Core.getInstance().getDataHolder().getLiteModel().getUser_id());
            if (offset < 0) {
                jsonObject.put("timezone", String.valueOf(offset));

            } else {
                jsonObject.put("timezone", "+" + offset);
            }
            if (in_chat == 0)
                jsonObject.put("in_chat_window", "");
            else
                jsonObject.put("in_chat_window", in_chat);
            jsonObject.put("chat_id", Core.getInstance().getDataHolder().getChatId());
            jsonObject.put("hotel_id", Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId());

            if (send) {
                jsonObject.put("chat_history", 1);
            } else {
                jsonObject.put("chat_history", 0);
            }

            if (Core.getInstance().getDataHolder().isStaffChat())
                jsonObject.put("chat_staff_id", Core.getInstance().getDataHolder().getChat_staff_id());
            else
                jsonObject.put("chat_staff_id", "");


            if (isChatWebSocketOpen()) {
                webSocketChat.send(jsonObject.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface WSChatCallback {

        /**
         * Called on the client's thread. History calls pass a list and a null chat, and the other
         * calls pass a null list and one chat.
         */
        void threadSafeSetItems(int eventType, List<ChatItem> chatList, ChatItem chat);

        void onGuestRegistered(ChatItem ir);

        void onClosedWebsocket();

        void onGroupUpdate(GroupInfoModel.GroupData groupData, GroupInfoModel.Participants participants);

        void onStaffRemoved(GroupInfoModel.Participants participants);

    }

}
