/*
 * Wraps each server endpoint the app calls in a method that returns only once the exchange is
 * done. Each method takes a URL (passed in, or taken from Core's URL generator) and builds a body,
 * either JSON or form-encoded. It sends the request through Core's net connection with getRequest
 * or postRequest, and parses the response text with Gson into a model class. It then turns the
 * outcome into an integer status, returned in a Pair, or in a Quadruple with the caller's
 * task_type and callback JSON. The shared pieces are the Core singleton and a lenient integer
 * adapter that the timeline, contact-search and DLNA parsers register.
 */
package my.altetia.roomietools.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import my.altetia.roomietools.model.CallReportModel;
import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.ChatSearchContactModel;
import my.altetia.roomietools.model.ChatSendModel;
import my.altetia.roomietools.model.ConfirmOrderModels;
import my.altetia.roomietools.model.CountryListModel;
import my.altetia.roomietools.model.DetailOrder;
import my.altetia.roomietools.model.FlagOnlyModel;
import my.altetia.roomietools.model.GroupInfoModel;
import my.altetia.roomietools.model.GroupStaffModel;
import my.altetia.roomietools.model.HotelListModel;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.LoginDataModel;
import my.altetia.roomietools.model.LogoutModel;
import my.altetia.roomietools.model.OrderRequestModel;
import my.altetia.roomietools.model.PermissionRoomRegisterModel;
import my.altetia.roomietools.model.PostResultModel;
import my.altetia.roomietools.model.RidModel;
import my.altetia.roomietools.model.RoomRegisterModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.Quadruple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status codes follow one pattern across the methods: 102 means an IOException, 103 a
 * URISyntaxException (only where that is caught separately), and -1 an empty body, a non-200
 * response or any other exception. 200 marks the expected success, and the rest (104, 105, 106,
 * 108–117, 204, 303, 403, 409) each mark one method-specific branch. The model slot is null
 * whenever no body was parsed.
 */
public class AppService {

    volatile boolean callCountryOnce = false;
    volatile boolean callCountryOnce2 = false;
    volatile boolean callHotelOnce = false;
    volatile boolean callHotelOnce2 = false;
    // Type adapter that reads an int when it can, but falls back to null if
    // it encounters values it can't parse; booleans are consumed and read as null.
    public static final TypeAdapter<Number> UNRELIABLE_INTEGER = new TypeAdapter<Number>() {
        // Gson passes this adapter every int or Integer field through the factory below, so fields
        // inside the timeline, contact and DLNA models tolerate servers that send numbers as
        // strings, decimals or booleans.
        @Override
        public Number read(JsonReader reader) throws IOException {
            // Peeking before consuming lets each branch choose the matching reader call; calling
            // the wrong one, such as nextString on a BOOLEAN, would throw.
            JsonToken peek = reader.peek();
            switch (peek) {
                // The boolean must still be consumed, or the reader would be left positioned on it
                // and the next field read would fail.
                case BOOLEAN:
                    reader.nextBoolean();
                    return null;
                case NULL:
                    reader.nextNull();
                    return null;
                case NUMBER:
                case STRING:
                    // nextString also accepts a NUMBER token and returns its literal text, so "12"
                    // and 12 both arrive here as the string "12".
                    String value = reader.nextString();

                    // Attempt to parse out an int from either number, or string inputs
                    try {
                        return Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        try {
                            // Falls back to a double and truncates toward zero: "12.9" gives 12
                            // and "-3.7" gives -3. Java's narrowing clamps out-of-range values, so
                            // "1e10" gives Integer.MAX_VALUE. Text such as "abc" fails both parses
                            // and yields null.
                            return (int) Double.parseDouble(value);
                        }
                        catch (NumberFormatException e2) {
                            return null;
                        }
                    }

                // Objects and arrays are not coerced; the exception aborts the whole fromJson
                // call, which the calling method's generic catch turns into status -1.
                default:
                    throw new JsonSyntaxException("Expecting number, got: " + peek);
            }
        }

        @Override
        public void write(JsonWriter writer, Number value) throws IOException {
            // Writing is not lenient: the Number is written back unchanged.
            writer.value(value);
        }
    };

    // Factory to create the configured unreliable Integer type adapter
    public static final TypeAdapterFactory UNRELIABLE_INTEGER_FACTORY = TypeAdapters.newFactory(
            int.class, Integer.class, UNRELIABLE_INTEGER);

    /**
     * Returns the active network's transport as an int, or -1 when there is no connectivity
     * service, no active network, or neither Wi-Fi nor cellular. The platform constants line up in
     * both API branches (cellular and mobile are 0, Wi-Fi is 1), so callers see the same number on
     * any Android version.
     */
    public int getConnectionType(Activity act, int from) {
        int connectionType = -1;
        ConnectivityManager connMgr =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connMgr != null){
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if(networkInfo != null) {
                // From API 23 the capabilities of the active network are queried; older versions
                // fall back to the legacy NetworkInfo type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities nc = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
                    // Cellular is tested first, so a network that reports both transports is
                    // classed as cellular.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType =  NetworkCapabilities.TRANSPORT_CELLULAR;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NetworkCapabilities.TRANSPORT_WIFI;
                    }
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectionType = ConnectivityManager.TYPE_WIFI;
                    } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectionType = ConnectivityManager.TYPE_MOBILE;
                    }
                }
            }
        }
        return connectionType;
    }


    /**
     * Fetches the lite payload with a GET. The Quadruple carries the model, the caller's
     * task_type, a status, and always a null callback.
     */
    public Quadruple<LiteModel, Integer, Integer, JSONObject> getLite (final String requestUrl, final Integer task_type) {
        String url = requestUrl;
        // A null or empty URL falls back to the generator's default lite URL, so callers may pass
        // "" to use it.
        if (url == null || url.isEmpty()) {
            url = Core.getInstance().getUrlGenerator().getLiteURL();
        }

        Gson gson = new Gson();

        LiteModel object;

        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("1_getLite", url,200, false);
            // Both conditions are needed: a 200 response with an empty body would otherwise reach
            // Gson and yield a null model.
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, LiteModel.class);
            } else {
                return new Quadruple<LiteModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
            }
        } catch (URISyntaxException e) {
            return new Quadruple<LiteModel, Integer, Integer, JSONObject>(null, task_type, 103, null);
        } catch (IOException e) {
            return new Quadruple<LiteModel, Integer, Integer, JSONObject>(null, task_type, 102, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new Quadruple<LiteModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
        }

        // The model's flag is not inspected here, so any body that parses returns status 303
        // rather than 200; callers must check for 303.
        return new Quadruple<LiteModel, Integer, Integer, JSONObject>(object, task_type, 303, null);
    }

    /**
     * Posts the caller's JSON as the login body and echoes callBackJ back in every outcome, so the
     * caller can match the result to its request.
     */
    public Quadruple<LoginDataModel, Integer, Integer, JSONObject> postLogin(final Integer task_type,  JSONObject jsonObject, final JSONObject callBackJ) {
        String url = Core.getInstance().getUrlGenerator().getLoginURL();

        Gson gson = new Gson();

        LoginDataModel object;
        try {
            String bodyMsg = jsonObject.toString();
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("51_postLogin", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, LoginDataModel.class);
                // A parsed response whose flag is false skips this return and falls through to
                // status 104, with the model still attached so its contents stay readable.
                if (object.isFlag()) {
                    return new Quadruple<LoginDataModel, Integer, Integer, JSONObject>(object, task_type, 200, callBackJ);
                }

            } else {
                return new Quadruple<LoginDataModel, Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<LoginDataModel, Integer, Integer, JSONObject>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            e.printStackTrace();
            return new Quadruple<LoginDataModel, Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
        }
        return new Quadruple<LoginDataModel, Integer, Integer, JSONObject>(object, task_type, 104, callBackJ);
    }

    /**
     * Same flow as getLite, with a default country-list URL for a blank argument, but the flag
     * decides the status: 200 when set, 303 when a parsed response has it cleared.
     */
    public Pair<CountryListModel, Integer> getCountryList(String requestUrl) {
        String url = requestUrl;
        if (url == null || url.isEmpty()) {
            url = Core.getInstance().getUrlGenerator().getCountryListURL();
        }
        Gson gson = new Gson();
        CountryListModel object;

        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("2_getCountryList", url,200, false);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, CountryListModel.class);
                if (object.isFlag()) {
                    return new Pair<>(object, 200);
                }
            } else {
                return new Pair<>(null, -1);
            }
        } catch (URISyntaxException e) {
            return new Pair<>(null, 103);

        } catch (IOException e) {
            return new Pair<>(null, 102);
        } catch (Exception e) {
            return new Pair<>(null, -1);
        }
        // Reached only when the parse succeeded and the flag is false.
        return new Pair<>(object, 303);
    }

    /**
     * Unlike the country list, a blank URL has no default and returns -1 straight away. The clicked
     * argument is handed to getRequest unchanged.
     */
    public Pair<HotelListModel, Integer> getHotelList(String url,boolean clicked) {
        if (url == null || url.isEmpty()) {
            return new Pair<>(null, -1);
        }
        Gson gson = new Gson();
        HotelListModel object;

        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("3_getHotelList", url,200,clicked);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, HotelListModel.class);

                // With the flag cleared, a non-empty message yields 204 with the model. An empty
                // message falls through to 303, also with the model.
                if (object.isFlag()) {
                    return new Pair<>(object, 200);
                } else {
                    if (!object.getMessage().isEmpty()) {
                        return new Pair<>(object, 204);
                    }
                }

            } else {
                return new Pair<>(null, -1);
            }
        } catch (URISyntaxException e) {
            return new Pair<>(null, 103);

        } catch (IOException e) {
            return new Pair<>(null, 102);
        } catch (Exception e) {
            return new Pair<>(null, -1);
        }
        return new Pair<>(object, 303);
    }


    /**
     * Posts the device time zone to the given URL and parses the timeline. 200 or 403 follow the
     * response flag, and both carry the model; a blank URL returns -1 before any request.
     */
    public Quadruple<TimeLineApiModel, Integer, Integer, JSONObject> getTimeLine(final String url, final Integer task_type, final JSONObject callBackJ) {
        if (url == null || url.isEmpty()) {
            return new Quadruple<TimeLineApiModel, Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
        }
        // The lenient integer adapter is registered so numeric fields in the timeline that arrive
        // as strings or decimals do not fail the whole parse.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(UNRELIABLE_INTEGER_FACTORY)
                .create();
        TimeLineApiModel object;

        try {
            JSONObject objectBody = new JSONObject();
            // The offset is in milliseconds and includes daylight saving at the current instant.
            // For UTC+8 the body holds "+28800000", for UTC-5 "-18000000", and UTC itself gives
            // "+0", since zero takes the plus branch.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

            if (offset < 0) {
                objectBody.put("timezone", String.valueOf(offset));
            } else {
                objectBody.put("timezone", "+" + String.valueOf(offset));
            }
            String bodyMsg = objectBody.toString();
            // Unlike the other posts, this one passes 60000 as the final argument instead of 0.
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("65_getTimeLine", bodyMsg, url, 200, true, false, null, 60000);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, TimeLineApiModel.class);
                if (object.isFlag()) {
                    return new Quadruple<TimeLineApiModel ,Integer, Integer, JSONObject>(object, task_type, 200, callBackJ);
                } else {
                    return new Quadruple<TimeLineApiModel ,Integer, Integer, JSONObject>(object, task_type, 403, callBackJ);
                }

            } else {
                return new Quadruple<TimeLineApiModel ,Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<TimeLineApiModel ,Integer, Integer, JSONObject>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            // Other exceptions are printed and then fall out of the try to the -1 return below.
            e.printStackTrace();
        }

        return new Quadruple<TimeLineApiModel ,Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
    }

    /**
     * Logs out with a GET to the generator's logout URL. 200 needs a set flag, a parsed but
     * unflagged response gives 403 with the model, and the callback slot is always null.
     */
    public Quadruple<LogoutModel, Integer, Integer, JSONObject> getSignOut(final Integer task_type) {
        String url = Core.getInstance().getUrlGenerator().getLogoutURL();

        Gson gson = new Gson();

        LogoutModel object;
        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("5_getSignOut", url,200, false);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, LogoutModel.class);
                if (object.isFlag()) {
                    return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(object, task_type, 200, null);
                }

            } else {
                return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
            }
        } catch (URISyntaxException e) {
            return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(null, task_type, 103, null);
        } catch (IOException e) {
            return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
        }
        return new Quadruple<LogoutModel, Integer, Integer, JSONObject>(object, task_type, 403, null);
    }


    /**
     * Loads chat history for one of two kinds of chat, chosen by task_type: 11 means staff chat,
     * and any other value means guest chat by chat_id. The keys it needs are read from callBackJ,
     * which is also echoed back unchanged.
     */
    public Quadruple<ChatHistoryApiModel, Integer, Integer, JSONObject> getChatHistoryShare(final Integer task_type, final JSONObject callBackJ) {

        String url;
        String hotel_id = "";
        String chat_id = "";
        int staff_id = 0;
        int chat_staff_id = 0;
        int in_chat_windows = 0;
        try {
            hotel_id = callBackJ.getString("hotel_id");
            // Any required key missing from callBackJ throws JSONException and returns -1 before
            // any network call. Staff chat requires staff_id, chat_staff_id and in_chat_windows,
            // while other chats require chat_id; hotel_id is needed in both cases.
            if (task_type == 11) {
                staff_id = callBackJ.getInt("staff_id");
                chat_staff_id = callBackJ.getInt("chat_staff_id");
                in_chat_windows = callBackJ.getInt("in_chat_windows");
            } else {
                chat_id = callBackJ.getString("chat_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new Quadruple<ChatHistoryApiModel, Integer, Integer, JSONObject>(null, task_type, -1, callBackJ);
        }


        if (task_type == 11) {
            url = Core.getInstance().getUrlGenerator().getChatStaffHistory();
        } else {
            url = Core.getInstance().getUrlGenerator().getChatHistory();
        }

        Gson gson = new Gson();

        ChatHistoryApiModel object;
        try {
            JSONObject objectBody = new JSONObject();
            objectBody.put("hotel_id", hotel_id);

            if (task_type == 11) {
                // An id of 0 is sent as an empty string instead of the number; for example
                // staff_id 0 posts "staff_id":"" while 42 posts "staff_id":42.
                if (staff_id == 0) {
                    objectBody.put("staff_id", "");
                } else {
                    objectBody.put("staff_id", staff_id);
                }

                if (chat_staff_id == 0) {
                    objectBody.put("chat_staff_id", "");
                } else {
                    objectBody.put("chat_staff_id", chat_staff_id);
                }
                objectBody.put("in_chat_windows", in_chat_windows);
            } else {
                objectBody.put("chat_id", chat_id);
            }

            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (offset < 0) {
                objectBody.put("timezone", String.valueOf(offset));
            } else {
                objectBody.put("timezone", "+" + String.valueOf(offset));
            }

            String bodyMsg = objectBody.toString();
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("53_getChatHistory", bodyMsg, url, 200, true, false, null, 0);

            // The body is parsed before the status check, so a parsed response with a cleared flag
            // is still returned with status -1. The condition below tests emptiness before isFlag,
            // so an empty body never reaches isFlag.
            object = gson.fromJson(results.first, ChatHistoryApiModel.class);
            if (!TextUtils.isEmpty(results.first) && results.second == 200 && object.isFlag()) {
                if (task_type != 11) {
                    // For guest chats the raw body is parsed again with org.json to lift
                    // guest_info.gl_unique into the model. If either key is missing, gl_unique is
                    // set to "" instead of failing the call.
                    JSONObject jsonObject = new JSONObject(results.first);
                    try {
                        object.setGl_unique((jsonObject.getJSONObject("guest_info")).getString("gl_unique"));
                    } catch (JSONException e) {
                        object.setGl_unique("");
                    }
                }

                return new Quadruple<>(object, task_type, 200, callBackJ);

            } else {
                return new Quadruple<>(object, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, callBackJ);
        }
    }

    /**
     * Posts a chat message to baseUrl, which is used as given. Only a flagged response returns the
     * model, with 200; every other path returns a null model.
     */
    public Quadruple<ChatSendModel, Integer, Integer, JSONObject> sendChatMessage(String baseUrl,final Integer task_type, JSONObject jsonObject, JSONObject callBackJ) {
        Gson gson = new Gson();
        ChatSendModel object;
        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("55_sendChatMessage", bodyMsg, baseUrl, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, ChatSendModel.class);
                if (object.isFlag()) {
                    return new Quadruple<>(object, task_type, 200, callBackJ);
                }
            } else {
                return new Quadruple<>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, callBackJ);
        }
        // Reached when the body parsed but its flag was false, which reports the same -1 as a
        // transport failure.
        return new Quadruple<>(null, task_type, -1, callBackJ);
    }

    /**
     * GET to a caller-supplied URL. The flag picks 200 or 403, both with the model; a
     * URISyntaxException gives 103.
     */
    public Quadruple<PermissionRoomRegisterModel, Integer, Integer, JSONObject> getPermissionRoomRegister(final String url, final Integer task_type) {
        Gson gson = new Gson();

        PermissionRoomRegisterModel object;

        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("7_getPermissionRoomRegister", url,200, false);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, PermissionRoomRegisterModel.class);
                if (object.isFlag()) {
                    return new Quadruple<>(object, task_type, 200, null);
                } else {
                    return new Quadruple<>(object, task_type,403, null);
                }
            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (URISyntaxException e) {
            return new Quadruple<>(null, task_type, 103, null);
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }

    }

    /**
     * Posts the caller's JSON to the room-register URL. A flagged response gives 200; one that
     * parsed without the flag falls through to 105 with the model.
     */
    public Quadruple<RoomRegisterModel, Integer, Integer, JSONObject> postRoomRegister(Integer task_type, JSONObject jsonObject) {
        String url = Core.getInstance().getUrlGenerator().getRoomRegisterURL();

        Gson gson = new Gson();

        RoomRegisterModel object;
        try {
            String bodyMsg = jsonObject.toString();
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("56_postRoomRegister", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, RoomRegisterModel.class);
                if (object.isFlag()) {
                    return new Quadruple<RoomRegisterModel, Integer, Integer, JSONObject>(object, task_type, 200, null);
                }

            } else {
                return new Quadruple<RoomRegisterModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<RoomRegisterModel, Integer, Integer, JSONObject>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<RoomRegisterModel, Integer, Integer, JSONObject>(null, task_type, -1, null);
        }
        return new Quadruple<RoomRegisterModel, Integer, Integer, JSONObject>(object, task_type, 105, null);
    }


    /**
     * Sends uuid and guest_id as a JSON body and, on a flagged response, returns the order with
     * its detail lines rebuilt from the raw JSON. A cleared flag returns 106 with no model.
     */
    public Pair<OrderRequestModel, Integer> postOrderRequest(String url, String uuid, int guest_id) {
        Gson gson = new Gson();
        OrderRequestModel object;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid);
            jsonObject.put("guest_id", guest_id);

            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("59_postOrderRequest", bodyMsg, url, 200, true, false, null, 0);
            System.out.println("Respond" + results.first );
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                 object =  gson.fromJson(results.first, OrderRequestModel.class);

                if (object.isFlag()) {
                    ArrayList<DetailOrder> detailOrders = new ArrayList<>();


                    // The raw body is parsed a second time with org.json, and the list built here
                    // replaces whatever Gson put in the detailOrder field. Each item's
                    // item_details array is handed over as a raw JSONArray.
                    JSONObject response = new JSONObject(results.first) ;

                    JSONArray details = response.getJSONArray("detailOrder");

                    for (int u = 0; u < details.length(); ++u) {

                        JSONObject item = details.getJSONObject(u);
                        JSONArray itemDetails = item.getJSONArray("item_details");

                        // Every listed key must be present on every item. One missing key or wrong
                        // type throws JSONException, which discards the whole response as -1
                        // rather than skipping that item.
                        DetailOrder detailOrder = new DetailOrder(
                                item.getInt("item_order_id"),
                                item.getString("item_name"),
                                item.getInt("item_order_status"),
                                item.getString("item_order_remark"),
                                item.getString("item_description"),
                                itemDetails ,
                                item.getString("item_price"),
                                item.getInt("item_quantity"),
                                item.getString("item_poster"),
                                true,
                                false);
                        detailOrders.add(detailOrder);
                    }
                    object.setDetailOrder(detailOrders);
                     return new Pair<OrderRequestModel, Integer>(object,200);
                } else {
                     return new Pair<>(null, 106);
                }
            } else {
                return new Pair<>(null, -1);
            }
        } catch (IOException e) {
            return new Pair<>(null, 102);
        } catch (Exception e) {
            return new Pair<>(null, -1);
        }

    }

    /**
     * Confirms an order by posting form-encoded parameters rather than JSON. The result is 200, or
     * 117 when the server reports status "failed" despite a set flag, and 106 when the flag is
     * cleared.
     */
    public Pair<ConfirmOrderModels, Integer> postConfirmOrder(String url, int guest_id, int hotel_id, String orderUuid,
                                                              String orderStatus, String invoice_id, List<DetailOrder> list, String item_remark) {
        Gson gson = new Gson();
        ConfirmOrderModels object;

        try {
            // The Uri.Builder is used only for its query encoding; with no scheme or path, the
            // encoded query is the request body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("guest_id", String.valueOf(guest_id))
                    .appendQueryParameter("hotel_id", String.valueOf(hotel_id))
                    .appendQueryParameter("uuid",orderUuid)
                    .appendQueryParameter("order_status", orderStatus)
                    .appendQueryParameter("invoice_id", invoice_id);
            for (int i = 0;i <list.size();i++) {
                int selected;
                if ( list.get(i).isSelected()){
                    selected = 1 ;
                }else {
                    selected = 0;
                }
                // Each line becomes one parameter keyed by its order id, 1 if selected and 0 if
                // not. For ids 7 (selected) and 9 (not), the body gains
                // item%5B7%5D=1&item%5B9%5D=0, since the brackets are percent-encoded.
                builder.appendQueryParameter("item[" + String.valueOf(list.get(i).getItemOrderId()) + "]", String.valueOf(selected));
            }
            builder.appendQueryParameter("item_remark",item_remark);
            String query =  builder.build().getEncodedQuery();
            // The fourth argument is false here, where every JSON-bodied post in this class passes
            // true.
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("60_postConfirmOrder", query, url, 200, false, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, ConfirmOrderModels.class);

                if (object.isFlag()) {
                    // The string literal is the receiver, so a missing status compares as not
                    // equal, with no exception thrown.
                    if("failed".equals(object.getStatus())){
                        return new Pair<>(object, 117);
                    }else {
                         return new Pair<>(object, 200);
                    }

                } else {
                     return new Pair<>(null, 106);
                }
            } else {
                return new Pair<>(null, -1);
            }
        } catch (IOException e) {
            return new Pair<>(null, 102);
        } catch (Exception e) {
            return new Pair<>(null, -1);
        }
    }




    /**
     * Posts the caller's JSON to a translation endpoint and parses the reply into
     * TimeLineApiModel. The flag is not checked: any non-empty 200 body returns 200 with the
     * model.
     */
    public Quadruple<TimeLineApiModel, Integer, Integer, JSONObject> getTranslateLanguage(final String url, final Integer task_type, JSONObject jsonObject, final JSONObject callBackJ) {
        Gson gson = new Gson();
        TimeLineApiModel object;
        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("62_getTranslateLanguage", bodyMsg, url, 200, true, false, null, 0);


            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, TimeLineApiModel.class);
                return new Quadruple<>(object, task_type, 200, callBackJ);
            } else {
                return new Quadruple<>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, callBackJ);
        }
    }

    /**
     * Searches contacts using the lenient integer adapter. 200 or 303 follow the response flag,
     * both carrying the model.
     */
    public Quadruple<ChatSearchContactModel, Integer, Integer, JSONObject> getSearchContact(final String url, final Integer task_type, JSONObject jsonObject, final JSONObject callBackJ) {

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(UNRELIABLE_INTEGER_FACTORY)
                .create();

        ChatSearchContactModel object;
        try {
            // The timezone key is written into the caller's own jsonObject, so the caller's object
            // still has it after this call returns.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (offset < 0) {
                jsonObject.put("timezone", String.valueOf(offset));
            } else {
                jsonObject.put("timezone", "+" + String.valueOf(offset));
            }

            String bodyMsg = jsonObject.toString();




            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("63_getSearchContact", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, ChatSearchContactModel.class);

                if (object.isFlag()) {
                    return new Quadruple<>(object, task_type, 200, callBackJ);
                } else {
                    return new Quadruple<>(object, task_type, 303, callBackJ);
                }

            } else {
                return new Quadruple<>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, callBackJ);
        }
    }

    /**
     * Posts the caller's JSON to register with DLNA, parsing the reply with the lenient integer
     * adapter.
     */
    public Quadruple<FlagOnlyModel, Integer, Integer, JSONObject> registerDLNA(final String url, final Integer task_type, JSONObject jsonObject, final JSONObject callBackJ) {

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(UNRELIABLE_INTEGER_FACTORY)
                .create();

        FlagOnlyModel object;
        try {

            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("61_registerDLNA", bodyMsg, url, 200, true, false, null, 0);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, FlagOnlyModel.class);

                if (object.isFlag()) {
                    return new Quadruple<>(object, task_type, 200, callBackJ);
                } else {
                    // A cleared flag is reported as 409 with the model, so the caller can still
                    // read the response.
                    return new Quadruple<>(object, task_type, 409, callBackJ);
                }

            } else {
                return new Quadruple<>(null, task_type, -1, callBackJ);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, callBackJ);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, callBackJ);
        }
    }

    /**
     * Posts the caller's JSON to the generator's chat-filter URL. Any non-empty 200 body returns
     * 200, whatever its flag, and the callback slot is null.
     */
    public Quadruple<FlagOnlyModel, Integer, Integer, JSONObject> getChatFilter(final Integer task_type, final JSONObject jsonObject) {
        Gson gson = new Gson();
        String url = Core.getInstance().getUrlGenerator().getChatFilter();

        FlagOnlyModel object;

        try {

            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("64_chatFilter", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {

                object = gson.fromJson(results.first, FlagOnlyModel.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }


    /**
     * GET to a caller-supplied URL. The flag is not examined. A URISyntaxException from getRequest
     * has no catch of its own here, so it lands in the generic catch and gives -1, where getLite
     * gives 103.
     */
    public Quadruple<GroupStaffModel, Integer, Integer, JSONObject> getStaffList(final String url, final Integer task_type) {
        Gson gson = new Gson();

        GroupStaffModel object;
        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("8_getStaffList", url, 200, false);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, GroupStaffModel.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }

    /**
     * Posts the caller's JSON to create a group. Any non-empty 200 body counts as success and
     * returns 200 with the model.
     */
    public Quadruple<FlagOnlyModel, Integer, Integer, JSONObject> createGroup(String url, final Integer task_type, JSONObject jsonObject) {
        Gson gson = new Gson();

        FlagOnlyModel object;
        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("66_createGroup", bodyMsg, url, 200, true, false, null, 0);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, FlagOnlyModel.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }

    /**
     * GET for group details, with the same 200/-1/102 mapping as getStaffList; URI errors also
     * surface as -1.
     */
    public Quadruple<GroupInfoModel, Integer, Integer, JSONObject> getGroupInfo(final String url, final Integer task_type) {
        Gson gson = new Gson();
        GroupInfoModel object;
        try {
            Pair<String, Integer> results = Core.getInstance().getNetConnection().getRequest("9_createGroup", url, 200, false);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, GroupInfoModel.class);
                return new Quadruple<>(object, task_type, 200, null);
            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }

    /**
     * Posts a new group name and returns the parsed group data.
     */
    public Quadruple<GroupInfoModel.GroupData, Integer, Integer, JSONObject> updateGroupName(String url, final Integer task_type, JSONObject jsonObject) {

        Gson gson = new Gson();

        GroupInfoModel.GroupData object;
        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("67_updateGroupName", bodyMsg, url, 200, true, false, null, 0);
            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                // The response root is parsed directly as GroupInfoModel.GroupData, so the JSON
                // fields must sit at the top level, not under a wrapper key.
                object = gson.fromJson(results.first, GroupInfoModel.GroupData.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }

    }

    /**
     * Posts the caller's JSON and parses the reply as GroupStaffModel, returning 200 for any
     * non-empty 200 body.
     */
    public Quadruple<GroupStaffModel, Integer, Integer, JSONObject> updateStaffList(String url, final Integer task_type, JSONObject jsonObject) {
        Gson gson = new Gson();

        GroupStaffModel object;
        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("68_createGroup", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, GroupStaffModel.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }


    /**
     * Adds the time zone to the caller's JSON, which changes the caller's object, then posts it as
     * a call report. Any non-empty 200 body returns 200.
     */
    public Quadruple<CallReportModel, Integer, Integer, JSONObject> sendCallReport(String url, final Integer task_type, JSONObject jsonObject) {
        Gson gson = new Gson();

        CallReportModel object;
        try {

            // The same millisecond offset format as getTimeLine: "+" before zero or positive
            // offsets, and the minus sign from String.valueOf otherwise.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (offset < 0) {
                jsonObject.put("timezone", String.valueOf(offset));
            } else {
                jsonObject.put("timezone", "+" + String.valueOf(offset));
            }

            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("69_sendCallReport", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, CallReportModel.class);

                return new Quadruple<>(object, task_type, 200, null);

            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }
    }

    /**
     * Posts the caller's JSON to the given URL. Success is decided by the message text rather than
     * a flag.
     */
    public Quadruple<RidModel, Integer, Integer, JSONObject> postRid(String url, final Integer task_type, JSONObject jsonObject) {
        Gson gson = new Gson();

        RidModel object;

        try {
            String bodyMsg = jsonObject.toString();

            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("58_postRid", bodyMsg, url, 200, true, false, null, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                object = gson.fromJson(results.first, RidModel.class);
                // Only the exact, case-sensitive message "reload" returns the model with 200. Any
                // other message gives 116 and drops the model.
                if (object.getMessage().equals("reload")) {
                    return new Quadruple<>(object, task_type, 200, null);
                }
                return new Quadruple<>(null, task_type, 116, null);
            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }

    }

    /**
     * Posts a master-QR check and maps the reply to one of several statuses. A master response
     * gives 113, 114 or 115 for master status 3, 2 or 1; a non-master response is checked for
     * mismatch, off-hotel Wi-Fi or no room number.
     */
    public Quadruple<PostResultModel, Integer, Integer, JSONObject> checkMasterQr(String url, final Integer task_type, JSONObject jsonObject) {

        int conTemp;
        try {
            // A missing temp_connectionType throws JSONException before any request, which the
            // generic catch turns into -1.
            conTemp = jsonObject.getInt("temp_connectionType");
            String conType = conTemp == 1 ? "1" : "0";
            // Removing the key here keeps it out of the posted body, but it also changes the
            // caller's object; a second call with the same object would fail at the getInt above.
            jsonObject.remove("temp_connectionType");
            String bodyMsg = jsonObject.toString();
            // The connection type is passed to postRequest as a separate argument, "1" for a value
            // of 1 (which getConnectionType returns for Wi-Fi) and "0" for anything else, with the
            // preceding boolean set to true.
            Pair<String, Integer> results = Core.getInstance().getNetConnection().postRequest("57_checkMasterQr", bodyMsg, url, 200, true, true, conType, 0);

            if (!TextUtils.isEmpty(results.first) && results.second == 200) {
                PostResultModel object = new Gson().fromJson(results.first, PostResultModel.class);
                // A master status outside 1–3 returns -1 but still carries the model.
                if (object.isMasterFlag()) {
                    if (object.getMasterStatus() == 3) {
                        return new Quadruple<>(object, task_type, 113, null);
                    }else if(object.getMasterStatus() == 2){
                        return new Quadruple<>(object, task_type, 114, null);
                    }else if(object.getMasterStatus() == 1){
                        return new Quadruple<>(object, task_type, 115, null);
                    }
                    return new Quadruple<>(object, task_type, -1, null);
                } else {
                    // The order decides which status wins: a mismatch reports 108 even if the
                    // Wi-Fi or room-number flags are also set, and 200 comes only when none of the
                    // three applies.
                    if (!object.isMatch()) {
                        return new Quadruple<>(object, task_type, 108, null);

                    } else if (object.isNotHotelWifi()){
                        return new Quadruple<>(object, task_type, 109, null);
                    } else if (object.isNoRoomNo()){
                        return new Quadruple<>(object, task_type, 110, null);
                    } else {
                        return new Quadruple<>(object, task_type, 200, null);
                    }
                }
            } else {
                return new Quadruple<>(null, task_type, -1, null);
            }
        } catch (IOException e) {
            return new Quadruple<>(null, task_type, 102, null);
        } catch (Exception e) {
            return new Quadruple<>(null, task_type, -1, null);
        }

    }

}
