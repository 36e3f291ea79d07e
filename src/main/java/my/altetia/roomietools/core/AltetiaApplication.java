/*
 * Sets up the Android application process: crash reporting, analytics, the OneSignal push SDK,
 * call settings and a shared Picasso image loader. It also keeps weak references to the activity
 * that most recently passed through a lifecycle callback. Push handling runs through two handlers
 * that both overwrite the shared notificationModel field with Gson. The received handler may speak
 * the notification, records chat notifications, and triggers a throttled chat pull on the open
 * chat screen. The opened handler chooses a screen to launch by comparing the current activity and
 * the payload with the hotel and chat held in the Core data holder. The chat socket and the
 * application instance are shared through static getters.
 */
package my.altetia.roomietools.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.activity.LoginSlideShowActivity;
import my.altetia.roomietools.activity.OrderRequestActivity;
import my.altetia.roomietools.activity.Splash;
import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.NotificationModel;
import my.altetia.roomietools.utils.ChatDBHelper;
import my.altetia.roomietools.utils.TextToSpeechUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONObject;

/**
 * ACRA reads this annotation when attachBaseContext calls ACRA.init, and posts crash reports to
 * the form endpoint given here.
 */
@ReportsCrashes(
    formUri = "https://crashreport.example/api/crashreport?report=this"
)

public class AltetiaApplication extends MultiDexApplication {

    /** Intent extra marking a launch from a notification. **/
    public static final String IS_NOTIFICATION = "notification";

    /** Intent extra carrying the notification module. */
    public static final String NOTIFICATION_MODULE = "notification_module";

    /** Intent extra carrying the notification url. **/
    public static final String NOTIFICATION_URL = "notification_url";

    // After this duration, the last chat pull will be executed.
    public static final int SPAM_DELAY_DURATION = 1000;

    /**
     * Created on first use by getWSChat and shared by every screen; homeActGCWSChat closes its
     * connection but keeps the object, so a later getWSChat returns the same instance.
     */
    private static volatile WSChat wsChat;
    /**
     * Set to the platform-created application in onCreate, before any handler that reads it
     * through getInstance is registered.
     */
    private static volatile AltetiaApplication appInstance;

    /**
     * Built on first use by getTTS; readNotification reaches it through getInstance().
     */
    private volatile TextToSpeechUtils tts;
    /**
     * These three references are written by the lifecycle callbacks and never cleared, because the
     * stop and destroy callbacks are empty, so each holds its activity until the garbage collector
     * drops it; holding weak references keeps them from pinning a finished activity in memory.
     */
    private volatile WeakReference<HomeActivity> weakHomeAct;
    private volatile WeakReference<Activity> weakCurrAct;
    private volatile WeakReference<ChatActivity> weakCurrChatAct;

    /**
     * Built while the application object is constructed, as a field initializer; the received
     * handler stores each chat notification's Android id against its chat id here.
     */
    ChatDBHelper dbHelper = new ChatDBHelper(this, "SQLite_ALTETIA_TOOLS.db");

    /**
     * Shared by both push handlers, and each one replaces it on every call, so the opened handler
     * only reads the model it has just parsed itself.
     */
    NotificationModel notificationModel;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install has to run before any class from a secondary dex file is loaded, and
        // ACRA.init is placed here so crashes thrown later in onCreate are already reported.
        super.attachBaseContext(base);
        MultiDex.install(this);
        ACRA.init(this);
    }

    /**
     * Creates the text-to-speech helper lazily; later calls return the same object.
     */
    public TextToSpeechUtils getTTS() {
        if (tts == null){
            tts = new TextToSpeechUtils();
        }

        return tts;
    }

    /**
     * Returns the last activity passed to a created, started, resumed or paused callback; returns
     * null before any activity has appeared, or once that activity has been collected.
     */
    public Activity getCurrAct() {
        if (weakCurrAct == null){
            return null;
        }
        return weakCurrAct.get();
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Looks the string up through the current activity's resources and falls back to an empty
     * string when no activity is recorded, so callers never get null.
     */
    public String getCurrActResource(int string_res_id) {
        Activity currAct = getCurrAct();
        if (currAct != null){
            return currAct.getResources().getString(string_res_id);
        }
        return "";
    }

    /**
     * Returns the most recent HomeActivity, even while another screen is current, because only a
     * new HomeActivity replaces this reference.
     */
    public HomeActivity getHomeAct() {
        if (weakHomeAct == null){
            return null;
        }
        return weakHomeAct.get();
    }

    /**
     * Same rule as getHomeAct: in the OrderRequestActivity branch below, this can be an older
     * ChatActivity that is still in the back stack.
     */
    public ChatActivity getCurrChatAct() {
        if (weakCurrChatAct == null){
            return null;
        }
        return weakCurrChatAct.get();
    }

    /**
     * onCreate stores the running application here, so handlers and screens get the
     * platform-created instance that owns the activity references.
     */
    public static AltetiaApplication getInstance() {
        if (appInstance == null) {
            appInstance = new AltetiaApplication();
        }
        return appInstance;
    }

    /**
     * Creates the chat socket wrapper lazily and returns the same one to every caller.
     */
    public static WSChat getWSChat() {
        if (wsChat == null) {
            wsChat = new WSChat();
        }
        return wsChat;
    }

    /**
     * Used when the home screen goes away: the socket is closed and its callback dropped, so no
     * further events reach a dead screen.
     */
    public static void homeActGCWSChat(){
        if (wsChat != null){
            wsChat.closeChatWebSocketConnection();
            wsChat.setCallback(null);
        }
    }

    /**
     * Used when the chat screen goes away: only the callback is dropped and the connection stays
     * open for other screens.
     */
    public static void chatActGCWSChat(){
        if (wsChat != null){
            wsChat.setCallback(null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is initialised explicitly before the Crashlytics and Analytics instances are
        // requested, because both depend on the default FirebaseApp.
        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);

        // Must be assigned before the callbacks and handlers below are registered, because they
        // call getInstance().getCurrAct() on this object.
        appInstance = this; // so that it gets instantiate when the app first start.

        // Tracks the current screen. Example: when A opens B, A is recorded on pause, then B on
        // create, start and resume, so B ends as current. Because stop is not tracked, A being
        // stopped afterwards does not overwrite it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Every activity becomes current. HomeActivity and ChatActivity are also kept in their
            // own references, which keep pointing at them after other screens take over.
            private void shareSetAct(Activity activity){
                weakCurrAct = new WeakReference<>(activity);
                if (activity instanceof HomeActivity){
                    weakHomeAct = new WeakReference<>((HomeActivity)activity);
                }else if (activity instanceof ChatActivity){
                    weakCurrChatAct = new WeakReference<>((ChatActivity)activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                shareSetAct(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                shareSetAct(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                shareSetAct(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Recording on pause is harmless when switching screens, since the next activity's
                // create, start and resume callbacks come after it and overwrite it.
                shareSetAct(activity);
            }

            // Stop, save-state and destroy are left empty, so a finished screen can remain current
            // until another activity goes through a tracked callback.
            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Builds the OneSignal configuration with both handlers; nothing is registered with the
        // SDK until init() at the end of the chain.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {

                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        // additionalData is the custom JSON the sender attached to the push, and
                        // NotificationModel is parsed from it.
                        JSONObject data = result.notification.payload.additionalData;
                        // a push without custom data names nothing to open
                        if (data == null) return;
                        try {
                            String dataString = data.toString();
                            // Uses the same Gson setup as the received handler, with AppService's
                            // adapter factory registered, so both handlers read payloads the same
                            // way.
                            Gson gson = new GsonBuilder().registerTypeAdapterFactory(AppService.UNRELIABLE_INTEGER_FACTORY).create();
                            // On malformed JSON the model is cleared, not kept from the previous
                            // notification; a null model reaches the null check below and is
                            // swallowed by the outer catch.
                            notificationModel = gson.fromJson(dataString, NotificationModel.class);
                        }catch (JsonSyntaxException ex){
                            notificationModel = null;
                        }

                        // Treating the app as not active routes the tap through Splash with every
                        // notification extra; clearing hasInternet instead leaves the user on
                        // sign-in and shows a message.
                        boolean isToolsActive = true;

                        boolean hasInternet = true;

                        // Besides the null model, any failure in the data holder chain, such as a
                        // missing timeline or hotel, is printed here and the tap is dropped.
                        try {
                            // nothing to open without a module
                            if (notificationModel.module == null){
                                return;
                            }

                            // A running process with no recorded activity has no screen to reuse,
                            // so the tap goes to Splash.
                            if (getCurrAct() == null){
                                isToolsActive = false;
                            }else{
                                // Splash and sign in have no hotel loaded yet (its id reads "0"),
                                // so they are routed below, not as another hotel.
                                if (!(getCurrAct() instanceof Splash || getCurrAct() instanceof LoginSlideShowActivity)
                                        && !Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId().equals(notificationModel.hotel_id)){
                                    // A tap for another hotel only opens a chat: every module
                                    // except "staff chat" (in any letter case) is mapped to "live
                                    // chat". Example: module "Order" for hotel 12 while hotel 5 is
                                    // loaded launches HomeActivity with module "live chat".
                                    String notificationEntryMod = "live chat";

                                    if (notificationModel.module.toLowerCase().equals("staff chat")){
                                        notificationEntryMod = "staff chat";
                                    }

                                    // clear back stack
                                    Activity activity = getCurrAct();
                                    if (activity != null){
                                        // Finishing the whole affinity, then the activity itself,
                                        // removes every screen of the old hotel before
                                        // HomeActivity starts.
                                        ActivityCompat.finishAffinity(activity);
                                        activity.finish();
                                    }

                                    // HomeActivity receives the ids under the
                                    // "notification_module_" prefix, unlike ChatActivity, which
                                    // gets them under bare keys.
                                    Intent launchActi = new Intent(getApplicationContext(), HomeActivity.class);
                                    launchActi.putExtra(IS_NOTIFICATION, true);
                                    launchActi.putExtra(NOTIFICATION_MODULE, notificationEntryMod);
                                    launchActi.putExtra("notification_module_chat_id", notificationModel.chat_id);
                                    launchActi.putExtra("notification_module_guest_id", notificationModel.guest_id);
                                    launchActi.putExtra("notification_module_hotel_id", notificationModel.hotel_id);
                                    launchActi.putExtra("notification_module_profile", notificationModel.profile);
                                    launchActi.putExtra("notification_module_guest_type", notificationModel.guest_type);
                                    launchActi.putExtra("notification_module_chat_staff_id", notificationModel.getChat_staff_id());
                                    launchActi.putExtra("notification_module_staff_id", notificationModel.getStaff_id());

                                    // NEW_TASK is required when starting from the application
                                    // context, and CLEAR_TASK drops anything still left in the
                                    // task.
                                    launchActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(launchActi);
                                    return;
                                }

                                // Same hotel and chat module while the chat screen is open: reopen
                                // the chat screen. On any other screen, control falls through to
                                // the checks below.
                                if (notificationModel.module.toLowerCase().equals("live chat") ||
                                        notificationModel.module.toLowerCase().equals("staff chat")){
                                    if (getCurrAct() instanceof ChatActivity){
                                        try {
                                            Intent launchActi = new Intent(getApplicationContext(), ChatActivity.class);

                                            launchActi.putExtra("chat_id", notificationModel.chat_id);
                                            launchActi.putExtra("guest_id", notificationModel.guest_id);
                                            launchActi.putExtra("hotel_id", notificationModel.hotel_id);
                                            launchActi.putExtra("profile", notificationModel.profile);
                                            launchActi.putExtra("guest_type", notificationModel.guest_type);
                                            // Only guest_type 7 adds the staff ids to the chat
                                            // intent.
                                            if (notificationModel.guest_type == 7){
                                                launchActi.putExtra("chat_staff_id", notificationModel.getChat_staff_id());
                                                launchActi.putExtra("staff_id", notificationModel.getStaff_id());
                                            }

                                            // get the latest user in DataHolder to check again. Just like filter the intend info above
                                            DataHolder holder = Core.getInstance().getDataHolder();
                                            // A null chat id in the holder counts as the same
                                            // chat. Example: holder "41" and notification "42" is
                                            // another chat; holder null and notification "42" is
                                            // not.
                                            Boolean isOtherChat = false;
                                            if (holder.getChatId() != null){
                                                if (!holder.getChatId().equals(notificationModel.chat_id)){
                                                    isOtherChat = true;
                                                }
                                            }

                                            if (isOtherChat){
                                                launchActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                // The switch is launched from the chat screen
                                                // itself, after its list and the cached history are
                                                // emptied, so the old messages are gone while the
                                                // new chat loads.
                                                ChatActivity currChatAct = getInstance().getCurrChatAct();
                                                if (currChatAct == null){
                                                    return; // no live chat activity to launch from
                                                }

                                                launchActi.putExtra("chat_id", notificationModel.chat_id);
                                                launchActi.putExtra("guest_id", notificationModel.guest_id);
                                                launchActi.putExtra("hotel_id", notificationModel.hotel_id);
                                                launchActi.putExtra("profile", notificationModel.profile);
                                                launchActi.putExtra("guest_type", notificationModel.guest_type);

                                                Core.getInstance().getDataHolder().setChatHistoryApiModel(new ChatHistoryApiModel()); // reset cached chat history
                                                currChatAct.msgDtoList.clear();
                                                currChatAct.chatAppMsgAdapter.notifyDataSetChanged(); // clear useless data
                                                currChatAct.startActivity(launchActi);
                                                currChatAct.overridePendingTransition(0, 0); // no transition animation
                                            }else{
                                                // SINGLE_TOP lets a ChatActivity already on top take
                                                // the intent through onNewIntent instead of stacking
                                                // a second copy.
                                                launchActi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // let currAct handle the notif
                                                startActivity(launchActi);
                                            }
                                            // A successful launch ends the handler; the empty
                                            // catch lets a failure fall through to the generic
                                            // routing below.
                                            return;
                                        }catch (Exception ex){

                                        }
                                    }
                                }

                                // Splash always restarts the flow. On sign-in, a connection also
                                // restarts it through Splash, while no connection keeps the user
                                // there and shows the no-internet message.
                                if (getCurrAct() instanceof Splash){
                                    isToolsActive = false;
                                }else if (getCurrAct() instanceof LoginSlideShowActivity){
                                    if (!haveNetworkConnection()){
                                        hasInternet = false;
                                    }else{
                                        isToolsActive = false;
                                    }
                                }
                            }

                            // Splash gets the full set of extras, including url, name, icon and
                            // type, so it can route to any module once it has loaded.
                            if (!isToolsActive){
                                Intent launchActi = new Intent(getApplicationContext(), Splash.class);
                                launchActi.putExtra(IS_NOTIFICATION, true);
                                launchActi.putExtra(NOTIFICATION_URL, notificationModel.url);
                                launchActi.putExtra(NOTIFICATION_MODULE, notificationModel.module);
                                launchActi.putExtra("notification_module_name", notificationModel.name);
                                launchActi.putExtra("notification_module_icon", notificationModel.moduleIcon);
                                launchActi.putExtra("notification_module_type", notificationModel.type);
                                launchActi.putExtra("notification_module_chat_id", notificationModel.chat_id);
                                launchActi.putExtra("notification_module_guest_id", notificationModel.guest_id);
                                launchActi.putExtra("notification_module_hotel_id", notificationModel.hotel_id);
                                launchActi.putExtra("notification_module_profile", notificationModel.profile);
                                launchActi.putExtra("notification_module_guest_type", notificationModel.guest_type);
                                launchActi.putExtra("notification_module_chat_staff_id", notificationModel.getChat_staff_id());
                                launchActi.putExtra("notification_module_staff_id", notificationModel.getStaff_id());

                                // setFlags replaces any earlier flags, unlike the addFlags calls
                                // elsewhere.
                                launchActi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(launchActi);
                            }else{
                                // From an order request, any tap opens ChatActivity directly,
                                // whatever its module, using the same other-chat check as above.
                                if (getInstance().getCurrAct() instanceof OrderRequestActivity){
                                    Intent launchActi = new Intent(getApplicationContext(), ChatActivity.class);

                                    launchActi.putExtra("chat_id", notificationModel.chat_id);
                                    launchActi.putExtra("guest_id", notificationModel.guest_id);
                                    launchActi.putExtra("hotel_id", notificationModel.hotel_id);
                                    launchActi.putExtra("profile", notificationModel.profile);
                                    launchActi.putExtra("guest_type", notificationModel.guest_type);

                                    // get the latest user in DataHolder to check again. Just like filter the intend info above
                                    DataHolder holder = Core.getInstance().getDataHolder();
                                    Boolean isOtherChat = false;
                                    if (holder.getChatId() != null){
                                        if (!holder.getChatId().equals(notificationModel.chat_id)){
                                            isOtherChat = true;
                                        }
                                    }

                                    if (isOtherChat){
                                        launchActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        // The current activity here is the order screen, so this
                                        // is the last ChatActivity seen, possibly one lower in the
                                        // back stack; if none was ever seen, the tap is dropped.
                                        ChatActivity currChatAct = getInstance().getCurrChatAct();
                                        if (currChatAct == null){
                                            return; // no live chat activity to launch from
                                        }

                                        Core.getInstance().getDataHolder().setChatHistoryApiModel(new ChatHistoryApiModel()); // reset cached chat history
                                        currChatAct.msgDtoList.clear();
                                        currChatAct.chatAppMsgAdapter.notifyDataSetChanged(); // clear useless data
                                        currChatAct.startActivity(launchActi);
                                        currChatAct.overridePendingTransition(0, 0); // no transition animation
                                    }else{
                                        // CLEAR_TOP with SINGLE_TOP brings an existing
                                        // ChatActivity forward, finishing the screens above it,
                                        // and delivers the intent to it.
                                        launchActi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(launchActi);
                                    }
                                }else{
                                    // Any other screen is relaunched as its own class with the
                                    // notification extras, so that screen decides how to open the
                                    // module.
                                    Activity activity = getInstance().getCurrAct();
                                    Intent intent = null;
                                    if (activity != null){
                                        intent = new Intent(getApplicationContext(), activity.getClass()); // relaunch the current activity with the notification extras
                                    }

                                    if (intent != null){
                                        intent.putExtra(IS_NOTIFICATION, true);
                                        intent.putExtra(NOTIFICATION_URL, notificationModel.url);
                                        intent.putExtra(NOTIFICATION_MODULE, notificationModel.module);
                                        intent.putExtra("notification_module_name", notificationModel.name);
                                        intent.putExtra("notification_module_icon", notificationModel.moduleIcon);
                                        intent.putExtra("notification_module_type", notificationModel.type);
                                        intent.putExtra("notification_module_chat_id", notificationModel.chat_id);
                                        intent.putExtra("notification_module_guest_id", notificationModel.guest_id);
                                        intent.putExtra("notification_module_hotel_id", notificationModel.hotel_id);
                                        intent.putExtra("notification_module_profile", notificationModel.profile);
                                        intent.putExtra("notification_module_guest_type", notificationModel.guest_type);
                                        intent.putExtra("notification_module_chat_staff_id", notificationModel.getChat_staff_id());
                                        intent.putExtra("notification_module_staff_id", notificationModel.getStaff_id());

                                        // SINGLE_TOP with CLEAR_TOP lets the instance already on
                                        // top receive the intent, and NEW_TASK is needed because
                                        // the start comes from the application context.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                            }

                            // Only the sign-in-without-connection case clears hasInternet; the
                            // message text comes from the loaded labels in the data holder.
                            if (!hasInternet){
                                Activity currAct = getCurrAct();
                                if (currAct != null){
                                    Snackbar noInterNetSnackbar = Snackbar.make(currAct.getWindow().getDecorView().getRootView(),
                                            Core.getInstance().getDataHolder().getTimeLineApiModel().getLabels().getMessages().getNo_internet_found(), Snackbar.LENGTH_SHORT);
                                    noInterNetSnackbar.show();
                                }
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                })
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    // Synchronized on the handler object, so overlapping deliveries run one at a
                    // time through the throttle state below.
                    @Override
                    public synchronized void notificationReceived(OSNotification notification) {
                        JSONObject data = notification.payload.additionalData;
                        // a push without custom data has no module: it is neither spoken nor stored
                        if (data == null) return;
                        String dataString = data.toString();
                        Gson gson = new GsonBuilder().registerTypeAdapterFactory(AppService.UNRELIABLE_INTEGER_FACTORY).create();
                        notificationModel = gson.fromJson(dataString, NotificationModel.class);

                        if (notificationModel.module != null){
                            // The visible body of the push is the text handed to text-to-speech.
                            String chatDetailToSpell = notification.payload.body;
                            readNotification(notificationModel, chatDetailToSpell);

                            if (notificationModel.module.toLowerCase().equals("live chat") ||
                                    notificationModel.module.toLowerCase().equals("staff chat")){
                                try {
                                    // The notification id is stored against its chat id, and a
                                    // storage failure is printed without stopping the chat pull
                                    // logic.
                                    dbHelper.insertNotif(notification.androidNotificationId, notificationModel.chat_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //trigger new chat msg on ChatActivity
                                String chatId = Core.getInstance().getDataHolder().getChatId();

                                // No open chat in the holder means there is no chat screen to
                                // refresh, so only speech and storage happen.
                                if (chatId == null || chatId.isEmpty()){ // can be null, so just do like normal and leave DataHolder null
                                }else{
                                    // Only a notification for the chat currently held in the data
                                    // holder triggers a pull; others are only spoken and stored.
                                    if (chatId.equals(notificationModel.chat_id)){
                                        // temporary paused spaming chat pull
                                        boolean isToPullNow = false;
                                        // elapsedRealtime is monotonic, so wall-clock changes
                                        // cannot shorten or stretch the throttle window.
                                        long now = SystemClock.elapsedRealtime();
                                        long timeOfLastEvent = Core.getInstance().getDataHolder().getChatNewNotifTime();
                                        long timeSpan = now - timeOfLastEvent;

                                        // Example with a window of 1000: pull at t=10000, which
                                        // records 10000. At 10400 (span 400) a delayed pull is
                                        // scheduled for 11400. At 10700 the delay is already
                                        // pending, so the call returns. The delayed path does not
                                        // update the recorded time.
                                        if (timeSpan < SPAM_DELAY_DURATION) {
                                            if (Core.getInstance().getDataHolder().isChatRunnableDelaying()) {
                                                return;
                                            } else {
                                                Core.getInstance().getDataHolder().setChatRunnableDelaying(true);
                                                // The handler is bound to the main looper, so the
                                                // delayed pull runs on the UI thread like the
                                                // immediate one.
                                                new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Activity currAct = getCurrAct();
                                                        if (currAct != null){
                                                            try {
                                                                if (!currAct.isFinishing()){
                                                                    if (currAct instanceof ChatActivity){
                                                                        ChatActivity currChatAct = (ChatActivity) currAct;
                                                                        if (currChatAct.chatPullListener != null){
                                                                            currChatAct.chatPullListener.onChatPull();
                                                                        }

                                                                    }
                                                                    // If the activity is gone or finishing, the flag
                                                                    // stays set, so later calls within 1000 of the last
                                                                    // recorded pull are dropped until a span of 1000 or
                                                                    // more takes the immediate path and resets it.
                                                                    Core.getInstance().getDataHolder().setChatRunnableDelaying(false); // set this boolean when the activity is exist, so if it's not we don't change the DataHolder cause there might be dead runnable
                                                                }
                                                            }catch (Exception ex){

                                                            }
                                                        }
                                                    }
                                                }, SPAM_DELAY_DURATION);
                                            }
                                        } else {
                                            isToPullNow = true;
                                        }


                                        // The flag and the time are reset before pulling, so this
                                        // pull starts a new 1000 window.
                                        if (isToPullNow) {
                                            // continue- for example, set the last spam event time
                                            Core.getInstance().getDataHolder().setChatRunnableDelaying(false);
                                            Core.getInstance().getDataHolder().setChatNewNotifTime(SystemClock.elapsedRealtime());

                                            try {
                                                // have to check again if it is the ChatActivity (safest way, instead of strictly rely on the param check result before).
                                                // The activity may be destroyed, so the data (chatid holder is null) will be null too, but this object does not update, just like a dead object.
                                                Activity currAct = AltetiaApplication.getInstance().getCurrAct();
                                                if (currAct instanceof ChatActivity){
                                                    ChatActivity currChatAct = (ChatActivity) currAct;
                                                    if (currChatAct.chatPullListener != null){
                                                        currChatAct.chatPullListener.onChatPull(); // always pull, either the cache has new dto or not,
                                                    }

                                                }
                                            }catch (Exception ex){

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification) // so onReceived get triggered, but at the same, display it as well by default.
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // Stores the OneSignal user id in the data holder once the SDK reports it.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Core.getInstance().getDataHolder().setUserId(userId);
            }
        });

        CallSetting.getInstance().initSetting(this);

        Picasso.Builder builder = new Picasso.Builder(this);
        // Picasso fetches images through OkHttp with a disk cache size limit of Integer.MAX_VALUE
        // bytes.
        builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        // Has to run before any other code obtains the Picasso singleton, since the library
        // rejects setting it once one exists.
        Picasso.setSingletonInstance(built);
    }

    /**
     * Returns true when any Wi-Fi or mobile network reports connected; other network types are
     * ignored.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cn=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts from an empty array, so a missing ConnectivityManager leaves the loop empty and
        // the method returns false.
        NetworkInfo nf[] = new NetworkInfo[0];
        if (cn != null) {
            nf = cn.getAllNetworkInfo();
        }

        for (NetworkInfo ni : nf) {
            if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                if(ni.isConnected())
                    haveConnectedWifi = true;
            if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if(ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Called by the received handler for any notification that has a module.
     */
    private void readNotification(final NotificationModel notificationModel, final String chatDetailToSpell){

        // Speaks the body only when the payload's tts value is exactly 1.
        if (notificationModel.getTts() == 1) {
            AltetiaApplication.getInstance().getTTS().checkTTSSetting(true, chatDetailToSpell);
        }
    }


}
