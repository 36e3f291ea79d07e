/*
 * Opens its own WebSocket to the same chat endpoint as WSChat and registers the user without any
 * chat, staff or window. Incoming-request events decode their data array into IrItem lists and
 * pass it to threadSafeSetItems with a numeric code. The user_register and outsource-refresh
 * events decode one object and go to their own callback methods. clearListRequests sends a list of
 * ids back over the open connection. closeChatWebSocketConnection closes the client and stores the
 * disconnect time in DataHolder.
 */
package my.altetia.roomietools.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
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
import my.altetia.roomietools.model.IrId;
import my.altetia.roomietools.model.IrItem;
import my.altetia.roomietools.model.IrRefreshByOutsource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSChatTimeline {

    private String WEBSOCKET_CHAT_SERVER = "9010/chat?access_token=";

    /**
     * Replaced on each successful start. It stays null until the first start.
     */
    public WebSocketClient webSocketChat;

    /**
     * Set through setCallback and read on the client's thread in onMessage and onClose.
     */
    WSChatCallback callback;

    /**
     * Builds the same address as WSChat.startWSChat. The server URL must contain "/api", or
     * substring(0, -1) throws before the try block.
     */
    public void startWSChat() {
        URI uri;
        String chatLink = ToolsConfig.getServerUrl();

        int i = chatLink.indexOf("/api");
        String result = "wss://" + chatLink.substring(0, i) + ":" + WEBSOCKET_CHAT_SERVER + Core.getInstance().getDataHolder().getAccessToken();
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
                    // Registers on every (re)open, so the server learns the user and hotel again
                    // after a reconnect.
                    guestRegister();
                }

                @Override
                public void onMessage(String dataReceived) {
                    Gson gson = new Gson();
                    try {
                        // These local codes only mark which events carry a data array to decode.
                        // They differ from the codes passed to the callback: for example,
                        // staff_incoming_request_status is 3 here but 5 below.
                        final int USER_INCOMING_REQUEST_STATUS = 0;
                        final int USER_INCOMING_REQUEST_MESSAGE = 1;
                        final int USER_INCOMING_REQ_STATUS = 2;
                        final int STAFF_INCOMING_REQUEST_STATUS = 3;
                        final int STAFF_INCOMING_REQUEST_MESSAGE = 4;


                        JSONObject jsonObject = new JSONObject(dataReceived);
                        String eventName = jsonObject.optString("event");
                        List<IrItem> irItems = null;
                        IrId ir_id = null;
                        // Starts at -1 so that events outside the five request events skip the
                        // array decoding.
                        int eventType = -1;
                        switch (eventName) {
                            case "user_incoming_request_status":
                                eventType = USER_INCOMING_REQUEST_STATUS;
                                break;
                            case "user_incoming_request_message":
                                eventType = USER_INCOMING_REQUEST_MESSAGE;
                                break;
                            case "user_incoming_req_status":
                                eventType = USER_INCOMING_REQ_STATUS;
                                break;
                            case "staff_incoming_request_status":
                                eventType = STAFF_INCOMING_REQUEST_STATUS;
                                break;
                            case "staff_incoming_request_message":
                                eventType = STAFF_INCOMING_REQUEST_MESSAGE;
                                break;
                        }

                        if (eventType == USER_INCOMING_REQUEST_STATUS || eventType == USER_INCOMING_REQUEST_MESSAGE
                                || eventType == USER_INCOMING_REQ_STATUS || eventType == STAFF_INCOMING_REQUEST_STATUS
                                || eventType == STAFF_INCOMING_REQUEST_MESSAGE) {
                            // getJSONArray throws if data is missing or not an array. The outer
                            // catch then logs the message, and no callback runs.
                            JSONArray array = jsonObject.getJSONArray("data");
                            Type listType = new TypeToken<List<IrItem>>() {
                            }.getType();
                            irItems = gson.fromJson(array.toString(), listType);
                        }
                        if (callback == null) return;

                        // Callback codes: user_incoming_request_status 1,
                        // user_incoming_request_message 2, user_incoming_req_status 3,
                        // staff_incoming_request_message 4, staff_incoming_request_status 5.
                        switch (eventName) {
                            case "user_incoming_request_status":
                                callback.threadSafeSetItems(1, irItems);
                                break;
                            case "user_incoming_request_message":
                                callback.threadSafeSetItems(2, irItems);
                                break;
                            case "user_incoming_req_status":
                                callback.threadSafeSetItems(3, irItems);
                                break;
                            case "staff_incoming_request_status":
                                callback.threadSafeSetItems(5, irItems);
                                break;
                            case "staff_incoming_request_message":
                                callback.threadSafeSetItems(4, irItems);
                                break;
                            // The server's reply to guestRegister. Missing or undecodable data
                            // ends handling without a call.
                            case "user_register":
                                JSONObject dataObj = jsonObject.optJSONObject("data");
                                if (dataObj != null) {
                                    ir_id = gson.fromJson(dataObj.toString(), IrId.class);
                                }
                                if (ir_id == null) return;

                                callback.onGuestRegistered(ir_id);
                                break;
                            // Missing data or a null decode skips the callback.
                            case "user_outsource_refresh_status":
                                dataObj = jsonObject.optJSONObject("data");
                                if (dataObj != null) {
                                    IrRefreshByOutsource irRefreshByOutsource = gson.fromJson(dataObj.toString(), IrRefreshByOutsource.class);

                                    if (irRefreshByOutsource != null) {
                                        callback.onOutsourceRefreshReconnect(irRefreshByOutsource);

                                    }
                                }

                                break;
                            // Only the refresh flag of the decoded IrId is passed on.
                            case "user_outsource_refresh_chat":
                                dataObj = jsonObject.optJSONObject("data");
                                if (dataObj != null) {
                                    IrId refreshOutsource = gson.fromJson(dataObj.toString(), IrId.class);

                                    if (refreshOutsource != null)
                                        callback.onOutsourceRefresh(refreshOutsource.isRefresh());
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Parse errors and exceptions thrown by the callback are both logged here,
                        // and the message is dropped.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    if (callback != null) callback.onClosedWebsocket();
                }

                @Override
                public void onError(Exception e) {
                }
            };

            // Blocks until the handshake finishes. After that, the TLS peer is checked against the
            // host part of the server URL with the default HostnameVerifier.
            webSocketChat.connectBlocking();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocket socket = (SSLSocket) webSocketChat.getSocket();
            if (socket != null) {
                SSLSession session = socket.getSession();
                if (!hv.verify(chatLink.substring(0, i), session))
                    throw new SSLHandshakeException("Expected websocket.org, found " + session.getPeerPrincipal());
            } else {
                // A null socket means there is no TLS socket to check, and the client is closed.
                if (webSocketChat != null)
                    webSocketChat.close();
            }
        } catch (SSLHandshakeException ssle) {
            // A hostname mismatch closes the connection. Other exceptions are logged.
            if (webSocketChat != null)
                webSocketChat.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setCallback(WSChatCallback callback) {
        this.callback = callback;
    }

    /**
     * Raises the calling thread's Android priority, closes and waits. It records the time only
     * when a client exists, and does so even if the wait was interrupted.
     */
    public void closeChatWebSocketConnection() {
        try {
            if (webSocketChat != null) {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                try {
                    webSocketChat.closeBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Epoch milliseconds of the moment the close finished.
                Core.getInstance().getDataHolder().setWebsocketDisconnectMilliseconds(Calendar.getInstance().getTime().getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getConnection is only reached when the client is non-null.
     */
    public boolean isChatWebSocketOpen() {
        return webSocketChat != null && webSocketChat.getConnection().isOpen();
    }

    /**
     * Sends the ids back under the event name user_incoming_req_status, together with hotel, user
     * and timezone. The timezone uses the same signed-millisecond format as guestRegister, for
     * example "+3600000" at UTC+1. The message is dropped if the connection is not open.
     */
    public void clearListRequests(JSONArray array) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "user_incoming_req_status");
            jsonObject.put("ids", array);
            jsonObject.put("hotel_id", Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId());
            jsonObject.put("user_id", Core.getInstance().getDataHolder().getLiteModel().getUser_id());
            final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (offset < 0) {
                jsonObject.put("timezone", String.valueOf(offset));

            } else {
                jsonObject.put("timezone", "+" + offset);
            }

            if (isChatWebSocketOpen()) {
                webSocketChat.send(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends empty in_chat_window, chat_id and chat_staff_id, and no chat_history key, so it
     * registers for request events only. Unlike clearListRequests, it checks only that the client
     * exists, because onOpen calls it once the connection is up.
     */
    public void guestRegister() {
        // UTC offset in milliseconds at this instant, with daylight saving time included.
        final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event", "user_register");
            jsonObject.put("user_id", Core.getInstance().getDataHolder().getLiteModel().getUser_id());
            if (offset < 0) {
                jsonObject.put("timezone", String.valueOf(offset));

            } else {
                jsonObject.put("timezone", "+" + offset);
            }

            jsonObject.put("in_chat_window", "");
            jsonObject.put("chat_id", "");
            jsonObject.put("hotel_id", Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId());

            jsonObject.put("chat_staff_id", "");

            if (webSocketChat != null) {
                webSocketChat.send(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface WSChatCallback {
        /**
         * eventType is one of the codes 1 to 5 chosen in onMessage. The call happens on the
         * client's thread.
         */
        void threadSafeSetItems(int eventType, List<IrItem> irItems);
        void onOutsourceRefreshReconnect(IrRefreshByOutsource irOutsourceAny);
        void onGuestRegistered(IrId ir);
        void onOutsourceRefresh(boolean isRefresh);
        void onClosedWebsocket();
    }
}
