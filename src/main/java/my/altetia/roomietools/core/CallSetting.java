/*
 * Singleton that sets up the LorveVio SDK, signs the user in, keeps a chat login and starts or
 * controls audio and video calls. initSetting runs first: it sets credentials, chat timeouts, TCP
 * socket options and push settings, and enables the push listener component. setUpLorveVio then
 * fills the contact info from timeline data on a background thread, signs in and logs in to chat,
 * and a successful login copies the user's details into the shared ContactedInfo and initialises
 * RTC. setUpCalling creates a session with the current chat's opponent and callAction sends call
 * signals on it, while terminate logs out and tears the SDK parts down.
 */
package my.altetia.roomietools.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.chat.LorvevioChatService;
import com.lorvevio.chat.connections.tcp.TcpChatConnectionFabric;
import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.LogLevel;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.pushnotifications.services.SubscribeService;
import com.lorvevio.users.LorvevioUsers;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.videochat.RTCClient;
import com.lorvevio.videochat.RTCSession;
import com.lorvevio.videochat.RTCTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.altetia.roomietools.activity.CallActivity;
import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.ContactedInfo;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.service.PushListenerService;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

public class CallSetting {
    /**
     * This is created lazily by the synchronized getInstance, so all callers share one listener
     * and one set of settings.
     */
    private static CallSetting instance;
    private String APP_ID, AUTH_KEY, AUTH_SECRET, ACCOUNT_KEY;
    /**
     * The flag is set while a login started by connectToChat is pending, and is cleared after a
     * successful login or when the service is already logged in; after a failed login it stays set
     * while retries run.
     */
    static volatile boolean lorvevioLoginLock = false;
    /**
     * This holds the listener last registered by initConnectionListener, so the next call can
     * remove it before adding a new one.
     */
    private AbstractConnectionListener connectionListener;

    private CallSetting() {
        APP_ID = "YOUR_APP_ID";
        AUTH_KEY = "YOUR_AUTH_KEY";
        AUTH_SECRET = "YOUR_AUTH_SECRET";
        ACCOUNT_KEY = "YOUR_ACCOUNT_KEY";
    }

    public static synchronized CallSetting getInstance() {
        if (instance == null) {
            instance = new CallSetting();
        }
        return instance;
    }

    /*
        Init settings for LorveVio
     */
    public void initSetting(final Context context) {
        // Initialise LorveVio SDK
        LorvevioSettings.getInstance().init(context, APP_ID, AUTH_KEY, AUTH_SECRET);
        LorvevioSettings.getInstance().setAccountKey(ACCOUNT_KEY);
        LorvevioSettings.getInstance().setLogLevel(LogLevel.NOTHING);

        // set LorveVio chat config
        lorveVioConfiguration();

        // PushListenerService is enabled at runtime, and DONT_KILL_APP keeps the running process
        // alive while the component state changes.
        ComponentName component_name = new ComponentName(context, PushListenerService.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(component_name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void lorveVioConfiguration() {
        // The packet reply timeout and the connection timeout are both 30000 ms, which is 30
        // seconds.
        int packetReplyTimeout = 30000;
        LorvevioChatService.setDefaultPacketReplyTimeout(packetReplyTimeout);
        LorvevioChatService.setDefaultConnectionTimeout(30000L);
        // Stream management is turned on both on the chat service and in the socket configuration
        // below.
        LorvevioChatService.getInstance().setUseStreamManagement(true);

        // socket configuration
        TcpConfigurationBuilder configurationBuilder = new TcpConfigurationBuilder()
                .setKeepAlive(true)
                .setSocketTimeout(0)
                .setUseTls(true)
                .setAllowListenNetwork(true)
                .setUseStreamManagement(true);

        // Keep-alive, TLS, network listening, stream management and a socket timeout of 0 are set
        // on the builder and apply to chat connections made through this fabric.
        LorvevioChatService.setConnectionFabric(new TcpChatConnectionFabric(configurationBuilder));

        // Push is enabled in the SDK settings here, while initSetting separately enables the app's
        // own push listener component.
        LorvevioSettings.getInstance().setEnablePushNotification(true);
    }


    /*
        Create session (ChatService) with LorveVio sdk
     */
    public void setUpLorveVio() {
        // The work runs on a new thread so the lookups and login do not block the caller; sign-in
        // is posted to the main thread, while connectToChat runs on this thread.
        new Thread(() -> {
            // Listener is registered before login so connection events from this login are seen;
            // each call replaces the listener the last one added.
            initConnectionListener();

            Context context = AltetiaApplication.getInstance().getAppContext();
            ContactedInfo info = RTCSessionManager.getInstance().getContactedInfo(context);
            // The LorveVio id comes from the timeline data, so that data must be loaded before
            // this runs or the chain throws here.
            info.setMyId(Core.getInstance().getDataHolder().getTimeLineApiModel().getLorveVioData().getId());

            // Sign In
            String userName = info.getMyEmail();
            // This id is the one just copied from the timeline data into the contact info.
            int userId = info.getMyId();

            LorvevioUser user = new LorvevioUser();
            user.setId(userId);
            user.setPassword("YOUR_USER_PASSWORD");
            user.setEmail(userName);

            // Sign-in only posts an async request, so connectToChat starts without waiting for it
            // to finish.
            signInLorveVio(user);
            connectToChat(user);
        }).start();
    }

    private void initConnectionListener() {
        // On the first call connectionListener is still null, and that null is what is passed to
        // removeConnectionListener.
        LorvevioChatService.getInstance().removeConnectionListener(connectionListener);
        // connectionClosed and authenticated do nothing, and connectionClosedOnError only defers
        // to the base class.
        connectionListener = new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean reconnect) {

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                super.connectionClosedOnError(e);
            }
        };

        LorvevioChatService.getInstance().addConnectionListener(connectionListener);
    }

    private void signInLorveVio(final LorvevioUser user) {
        // The request is posted to the main looper, and both callbacks are empty, so a failed
        // sign-in is not reported anywhere.
        new Handler(Looper.getMainLooper()).post(() -> {
            LorvevioUsers.signIn(user).performAsync(new EntityCallback<LorvevioUser>() {

                @Override
                public void onSuccess(LorvevioUser result, Bundle params) {

                }

                @Override
                public void onError(ResponseException e) {

                }
            });
        });
    }

    private void signOutLorveVio() {
        // The outcome is not checked, because both the success and error callbacks are empty.
        LorvevioUsers.signOut().performAsync(new EntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {

            }

            @Override
            public void onError(ResponseException responseException) {

            }
        });
    }

    /**
     * Example: if setUpLorveVio runs twice in quick succession, the second call finds the flag
     * true and returns, so the first login and its retries stay the only attempt.
     */
    public synchronized void connectToChat(final LorvevioUser userForSave) {
        if (lorvevioLoginLock) {
            return;
        }
        lorvevioLoginLock = true;
        final LorvevioChatService chatService = LorvevioChatService.getInstance();
        // When the service is already logged in, no login is made and the flag is released at
        // once.
        if (!chatService.isLoggedIn()) {
            chatService.login(userForSave, new EntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    // The user details and RTC setup are stored before the flag is released.
                    setUserLorveVioData(chatService);
                    lorvevioLoginLock = false;
                }

                @Override
                public void onError(ResponseException errors) {
                    // retry connection
                    new Handler().postDelayed(() -> {
                        // The retry comes 30 * 1000 ms, that is 30 seconds, later through
                        // retryConnectToChat, which does not check the flag that this pending
                        // login still holds.
                        retryConnectToChat(userForSave);
                    }, 30 * 1000);
                }
            });
        } else {
            lorvevioLoginLock = false;
        }
    }

    /**
     * This is the same login as connectToChat but it neither checks nor sets the flag, so it can
     * run while the flag is held; each error schedules another attempt 30 seconds later, with no
     * cap on attempts.
     */
    public void retryConnectToChat(final LorvevioUser userForSave) {
        final LorvevioChatService chatService = LorvevioChatService.getInstance();
        if (!chatService.isLoggedIn()) {
            chatService.login(userForSave, new EntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    setUserLorveVioData(chatService);
                    lorvevioLoginLock = false;
                }

                @Override
                public void onError(ResponseException errors) {
                    // retry connection
                    new Handler().postDelayed(() -> {
                        retryConnectToChat(userForSave);
                    }, 30 * 1000);
                }
            });
        } else {
            lorvevioLoginLock = false;
        }
    }

    /**
     * Copies the answer time interval and the LorveVio name and id into the shared ContactedInfo,
     * along with the email from the logged-in chat user, then initialises RTC.
     */
    private void setUserLorveVioData(LorvevioChatService chatService ) {
        RTCSessionManager rtcSessionManager = RTCSessionManager.getInstance();
        TimeLineApiModel timeLineApiModel = Core.getInstance().getDataHolder().getTimeLineApiModel();
        Context context = AltetiaApplication.getInstance().getAppContext();
        ContactedInfo info = rtcSessionManager.getContactedInfo(context);

        info.setAnswerTimeInterval(timeLineApiModel.getAnswerTimeInterval());
        TimeLineApiModel.LorveVioData lorveVioData = timeLineApiModel.getLorveVioData();

        String name = lorveVioData.getName();
        // Nothing below runs unless the chat service reports a user, but the answer interval above
        // is set either way.
        if (chatService.getUser() != null) {
            // Only an empty name skips the user details, and RTC is still initialised in that
            // case; a null name enters the block because "".equals(null) is false.
            if (!"".equals(name)) {
                Map<String, String> userInfo = new HashMap<>();
                // This map becomes the user info that callAction sends with every call signal.
                userInfo.put("caller", lorveVioData.getName());
                userInfo.put("userType", "staff");
                info.setMyInfo(userInfo);
                info.setMyId(lorveVioData.getId());
                info.setMyName(lorveVioData.getName());
                // The email comes from the chat service's logged-in user, not from the timeline
                // data.
                info.setMyEmail(LorvevioChatService.getInstance().getUser().getEmail());
            }
            rtcSessionManager.initRTC(context);
        }

    }

    /**
     * videoOption 1 starts a video call, any other value an audio call; the opponent is the staff
     * or guest LorveVio id of the current chat.
     */
    public void setUpCalling(int videoOption) {
        // The list gets exactly one opponent id, which Integer.valueOf parses from the history's
        // string, e.g. "12345" gives 12345.
        List<Integer> opponentsList = new ArrayList<>();
        DataHolder dataHolder = Core.getInstance().getDataHolder();
        ChatHistoryApiModel chatHistoryApiModel = dataHolder.getChatHistoryApiModel();
        String receiver;
        // 1 = staff chat, 2 = guest chat
        int userType;

        // A staff chat takes the room number and staff id from the history's staff section, and a
        // guest chat takes them from its chat section; the room number becomes the "receiver"
        // entry.
        if (dataHolder.isStaffChat()) {
            receiver = chatHistoryApiModel.getChatStaff().getChatStaffData().getRoom_no();
            opponentsList.add(Integer.valueOf(chatHistoryApiModel.getVoicecall().getStaff_lorvevio_id()));
            userType = 1;
        } else {
            receiver = chatHistoryApiModel.getChat().getChatData().getRoom_no();
            opponentsList.add(Integer.valueOf(chatHistoryApiModel.getChat().getVoicecall().getGuest_lorvevio_id()));
            userType = 2;
        }

        Map<String, String> userInfoMap = new HashMap<>();
        userInfoMap.put("receiver", receiver);

        Context context = AltetiaApplication.getInstance().getAppContext();
        RTCSessionManager rtcSessionManager = RTCSessionManager.getInstance();

        // For dialing
        rtcSessionManager.getContactedInfo(context).setOpponetListId(opponentsList);
        // The opponent ids and the receiver map are saved in RTCSessionManager's ContactedInfo
        // before the session is created.
        rtcSessionManager.getContactedInfo(context).setOpponentInfo(userInfoMap);

        try {
            // 1 = video call, anything else = audio call
            RTCSession session = videoOption == 1 ?
                    RTCClient.getInstance(context).createNewSessionWithOpponents(opponentsList, RTCTypes.ConferenceType.CONFERENCE_TYPE_VIDEO) :
                    RTCClient.getInstance(context).createNewSessionWithOpponents(opponentsList, RTCTypes.ConferenceType.CONFERENCE_TYPE_AUDIO);
            // The session must be stored first because callAction reads it back from
            // RTCSessionManager to start the call.
            rtcSessionManager.setRtcSession(session);

            // The steps run in this order: send the start signal, open the call screen, then send
            // the push notification.
            callAction(callOption.MAKE_CALL);
            // open call screen
            rtcSessionManager.startCallAct(false, userType);
            // push start notification
            rtcSessionManager.sendCallPushNotification();
        } catch (NullPointerException npe) {

        }
    }

    /**
     * This always ends in destroy, either directly when not logged in or after logout, whether the
     * logout succeeds or fails; the login check uses the singleton, while logout and destroy use
     * the argument.
     */
    public void disconnectFromChat(final LorvevioChatService chatService) {
        if (!LorvevioChatService.getInstance().isLoggedIn()) {
            chatService.destroy();
        } else {
            chatService.logout(new EntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    chatService.destroy();
                }

                @Override
                public void onError(ResponseException errors) {
                    chatService.destroy();
                }
            });
        }
    }

    /**
     * Teardown runs chat logout and destroy, then push unsubscribe, user sign-out and RTC client
     * destroy; the logout and sign-out finish asynchronously.
     */
    public void terminate() {
        disconnectFromChat(LorvevioChatService.getInstance());

        SubscribeService.unSubscribeFromPushes(AltetiaApplication.getInstance().getAppContext());

        signOutLorveVio();

        RTCClient.getInstance(AltetiaApplication.getInstance().getAppContext()).destroy();
    }

    /**
     * Sends one signal on the stored session with this user's info map from setUserLorveVioData.
     * Any exception, including one from a null session, is printed and finishes the call screen
     * with an error if it is the current activity.
     */
    public void callAction(callOption option) {
        RTCSession rtcSession = RTCSessionManager.getInstance().getRtcSession();
        Context context = AltetiaApplication.getInstance().getAppContext();
        Map<String, String> userInfoMap = RTCSessionManager.getInstance().getContactedInfo(context).getMyInfo();
        new JSONObject(userInfoMap);

        try {
            switch (option) {
                case MAKE_CALL:rtcSession.startCall(userInfoMap); break;
                case END_CALL: rtcSession.hangUp(userInfoMap); break;
                case ACCEPT_CALL: rtcSession.acceptCall(userInfoMap); break;
                case REJECT_CALL: rtcSession.rejectCall(userInfoMap); break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Activity act = AltetiaApplication.getInstance().getCurrAct();
            if (act instanceof CallActivity) {
                CallActivity callActivity = (CallActivity) act;
                callActivity.finishCallActWithError();
            }
        }
    }

    /**
     * Callers name the enum constants as shown, e.g. setUpCalling passes MAKE_CALL.
     */
    public enum callOption {
        MAKE_CALL,
        END_CALL,
        ACCEPT_CALL,
        REJECT_CALL
    }
}
