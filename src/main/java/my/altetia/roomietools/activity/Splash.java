/*
 * Shows a launch screen while app configuration loads in two chained requests, then hands off to
 * the right screen. onCreate reads launch extras and, on a background thread, restores the saved
 * session and the cached no-internet texts, then requests API 23 through callAPI. APICallback
 * routes each result: API 23 stores the lite model and either opens a login, country or hotel
 * slide show or chains API 24, whose success opens HomeActivity with the notification extras. On
 * failure it shows an error and registers a connectivity receiver that re-requests API 23 when a
 * network appears. onPause unregisters that receiver, and onResume re-registers it only while
 * registeredNetwork is set.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;

public class Splash extends ShareActivity {

    /**
     * Static, so it is shared by every Splash instance; the receiver skips a retry while it is
     * true, and APICallback clears it at the end of handling a result.
     */
    private static volatile boolean configThreadRunning;
    ImageView imageView;
    /**
     * Launch extras read in onCreate; only forwarded to HomeActivity when notification is true.
     */
    String back_url, url, module, moduleName, type, moduleIcon, moduleChatId, moduleGuestId, moduleHotelId, moduleProfile;
    private WeakReference<Splash> weakAct = new WeakReference<>(this);
    /**
     * elapsedRealtime of the last receiver-triggered retry; starting at 0 lets the first broadcast
     * through, since elapsed realtime counts from boot.
     */
    private long mLastAPITime = 0;
    boolean notification;
    int moduleGuestType, moduleChatStaffId, moduleStaffId;
    /**
     * Created on the startup thread before API 23 is requested; the API 23 callback writes server
     * labels through it, and the null check skips that write if it was never created.
     */
    volatile SharedPreferences.Editor se;
    /**
     * Retries the flow after a failure; registered only by the error branches of APICallback.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isFinishing()) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Retries only when an active network exists and no configuration run is flagged as
            // running.
            if (cm != null && cm.getActiveNetworkInfo() != null && !configThreadRunning) {
                // Throttles retries to one per 5 seconds: with the last retry at 10,000 ms and a
                // broadcast at 13,000 ms, the difference of 3,000 is below 5,000, so it is
                // ignored.
                if (SystemClock.elapsedRealtime() - mLastAPITime < 5000) {
                    return;
                }
                mLastAPITime = SystemClock.elapsedRealtime();
                // Clearing the flag and unregistering before retrying stops further broadcasts
                // from starting duplicate requests, and stops onResume from re-registering; the
                // catch covers a receiver already removed by onPause.
                registeredNetwork = false;
                try {
                    unregisterReceiver(networkChangeReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                // Always restarts from API 23 with the launch back_url, even when the failure came
                // from API 24.
                callAPI(23, back_url);
            }
        }
    };
    /**
     * Start as the cached preference values or built-in defaults and are replaced by server labels
     * once API 23 succeeds.
     */
    volatile String noInternetDesc, noInternetTitle;
    /**
     * Set when an error left the receiver registered, so onResume can restore it after onPause
     * removed it.
     */
    volatile boolean registeredNetwork;
    /**
     * Created lazily on first use and reused for the API 24 call and retries.
     */
    FakeAsyncTask splashAsync;
    TextViewPlus ld, ldDesc;
    Labels lgm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start on a task that already has other activities finishes at once, so the
        // user returns to the existing task instead of restarting the flow.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(my.altetia.roomietools.R.layout.activity_splash);

        // The labels known so far (the built-in ones before API 23 answers), so the error
        // branches in onComplete have a label even when API 23 never succeeded.
        lgm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        ld = findViewById(my.altetia.roomietools.R.id.splash_loading);
        ldDesc = findViewById(my.altetia.roomietools.R.id.splash_desc);
        imageView = findViewById(my.altetia.roomietools.R.id.splash_image);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.startAnimation(AnimationUtils.loadAnimation(Splash.this, my.altetia.roomietools.R.anim.pulse_splash));
            }
        });
        // FORCE_HOME is set when API 24 redirects to "lite"; Core is rebuilt from scratch, but the
        // user id is carried across deleteCore.
        if (getIntent().getBooleanExtra("FORCE_HOME", false)) {
            String user_id = Core.getInstance().getDataHolder().getUserId();
            Core.deleteCore();
            Core.getInstance().getDataHolder().setUserId(user_id);
        }

        // Sets the UUID on the login data, which after a FORCE_HOME reset belongs to the freshly
        // rebuilt Core.
        Core.getInstance().getDataHolder().getLoginData().setUuid(ToolsUtils.generateUUID(this));

        // Capitalizes the first letter and adds an ellipsis, so "loading" becomes "Loading..."; an
        // empty label shows just "...".
        String temp = lgm.getLoading().trim();
        if (temp.length() > 0) {
            StringBuilder sb = new StringBuilder(temp);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            temp = sb.toString();
        }
        temp = temp + "...";

        ld.setText(temp);
        // Read notification and redirect data from the launch extras
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // String ids default to "", guest type to -1 and staff ids to 0, matching what the
                // non-notification path sends to HomeActivity; url, module, name, type and icon
                // stay null when absent.
                back_url = bundle.getString("back_url", null);
                notification = bundle.getBoolean("notification");
                url = bundle.getString("notification_url");
                module = bundle.getString("notification_module");
                moduleName = bundle.getString("notification_module_name");
                type = bundle.getString("notification_module_type");
                moduleIcon = bundle.getString("notification_module_icon");
                moduleChatId = bundle.getString("notification_module_chat_id", "");
                moduleGuestId = bundle.getString("notification_module_guest_id", "");
                moduleHotelId = bundle.getString("notification_module_hotel_id", "");
                moduleProfile = bundle.getString("notification_module_profile", "");
                moduleGuestType = bundle.getInt("notification_module_guest_type", -1);
                moduleChatStaffId = bundle.getInt("notification_module_chat_staff_id", 0);
                moduleStaffId = bundle.getInt("notification_module_staff_id", 0);
            }
        } catch (Exception e) {
        }
        // Preference reads and the first request run off the UI thread; the UI is only touched
        // later from the callback.
        new Thread(() -> {
            SharedPreferences sp = getSharedPreferences("quickSettings", MODE_PRIVATE);
            se = sp.edit();
            // Null when no session was saved yet; stored as is.
            String session = sp.getString("session", null);
            Core.getInstance().getDataHolder().setSession(session);

            // Capitalized the same way as the loading label: the built-in default becomes "Make
            // sure that WIFI or cellular data is turned on and try again".
            noInternetDesc = sp.getString("noInternetDesc", "make sure that WIFI or cellular data is turned on and try again");
            if (noInternetDesc.length() > 0) {
                StringBuilder sb = new StringBuilder(noInternetDesc);
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                noInternetDesc = sb.toString();
            }
            noInternetTitle = sp.getString("noInternetTitle", "no internet connection!");
            if (noInternetTitle.length() > 0) {
                StringBuilder sb = new StringBuilder(noInternetTitle);
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                noInternetTitle = sb.toString();
            }
            // Clear any unsent chat saved earlier
            SharedPreferences spChat = getSharedPreferences("altetia_chat", MODE_PRIVATE);
            SharedPreferences.Editor seChat = spChat.edit();
            seChat.putString("savedUnsendChat", "");
            seChat.apply();
            // Called from this background thread, so splashAsync may be created here rather than
            // on the UI thread.
            callAPI(23, back_url);

        }).start();
    }

    /**
     * Removes the receiver while the screen is hidden; the catch handles the usual case where none
     * was registered, and registeredNetwork is left untouched for onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException ignored) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only re-registers when an earlier error armed the retry.
        if (registeredNetwork) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    /**
     * Passes source and the API id to a LongRunningTask; the result comes back as a Quadruple
     * whose second value echoes the API id and whose third is the status code.
     */
    public void callAPI(int api, String source) {
        if (splashAsync == null) {
            splashAsync = new FakeAsyncTask();
        }
        splashAsync.executeAsync(new LongRunningTask(source, null, null, api), new APICallback());
    }


    private class APICallback implements FakeAsyncTask.Callback {

        APICallback() {
        }

        @Override
        public void onComplete(Object o) {
            // A null result or a finishing activity skips handling but still clears
            // configThreadRunning below.
            if (null != o && !isFinishing()) {
                // Works on the current foreground activity rather than the outer instance; if that
                // is not a Splash, the early return leaves configThreadRunning unchanged.
                Activity act = AltetiaApplication.getInstance().getCurrAct();
                if ((act instanceof Splash)) {
                    Splash act2 = (Splash) act;
                    Quadruple<Object, Integer, Integer, Integer> q = (Quadruple<Object, Integer, Integer, Integer>) o;
                    switch (q.getSecond()) {
                        case 23: {
                            Pair<LiteModel, Integer> pair = new Pair<>((LiteModel) q.getFirst(), q.getThird());
                            // A returned lite model replaces the stored one, and its no-internet
                            // labels are saved to quickSettings, so the next cold start shows them
                            // in the server's wording.
                            if (pair.first != null) {
                                Core.getInstance().getDataHolder().setLiteModel(pair.first);
                                act2.lgm = pair.first.getLabels().getList();
                                if (act2.se != null) {
                                    act2.noInternetTitle = act2.lgm.getNo_internet_found();
                                    act2.noInternetDesc = act2.lgm.getMake_sure_that_wifi_or_cellular_data_is_turned_on_and_try_again();
                                    act2.se.putString("noInternetTitle", act2.noInternetTitle);
                                    act2.se.putString("noInternetDesc", act2.noInternetDesc);
                                    act2.se.apply();
                                }
                            }

                            // Status 303 is a redirect: the saved session is updated, and the
                            // redirect module picks the next screen; an unknown module chains API
                            // 24 with the redirect URL.
                            if (pair.second == 303) {

                                act2.saveSession(pair.first.getSession());
                                if (pair.first.getRedirect().getModule().equals("login")) {
                                    Intent intent = new Intent(act, LoginSlideShowActivity.class);
                                    act.startActivity(intent);
                                    act.finish();
                                } else if (pair.first.getRedirect().getModule().equals("countrylist")) {
                                    Intent intent = new Intent(act, CountryListSlideShowActivity.class);
                                    //Don't set flag by clear top
                                    intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                    act.startActivity(intent);
                                    act.finish();
                                } else if (pair.first.getRedirect().getModule().equals("hotellist")) {
                                    Intent intent = new Intent(act, HotelListSlideShowActivity.class);
                                    //Don't set flag by clear top
                                    intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                    act.startActivity(intent);
                                    act.finish();
                                } else {
                                    act2.callAPI(24, pair.first.getRedirect().getUrl());
                                }
                            } else {
                                // Any other status shows an error: 102 shows the no-internet title
                                // with its description, and everything else shows the generic
                                // error label; the receiver is then armed to retry.
                                String error;
                                if (pair.second == 102) {
                                    error = act2.noInternetTitle;
                                    act2.ldDesc.setText(act2.noInternetDesc);
                                    act2.ldDesc.setVisibility(View.VISIBLE);
                                } else {
                                    error = act2.lgm.getError();
                                }
                                act2.ld.setText(error);
                                act2.registeredNetwork = true;
                                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                                act.registerReceiver(act2.networkChangeReceiver, intentFilter);
                            }
                        }
                        break;
                        case 24: {
                            Pair<TimeLineApiModel, Integer> pair = new Pair<>((TimeLineApiModel) q.getFirst(), q.getThird());

                            // Success stores the timeline model and session, refreshes labels from
                            // the stored lite model and opens HomeActivity.
                            if (pair.second == 200) {
                                Core.getInstance().getDataHolder().setTimeLineApiModel(pair.first);
                                act2.saveSession(pair.first.getSession());
                                act2.lgm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
                                Intent intent = new Intent(act, HomeActivity.class);
                                // Without a notification, HomeActivity still receives every key,
                                // filled with the same empty defaults used when reading the
                                // extras, so it never falls back to stale values.
                                if (!act2.notification) {
                                    intent.putExtra("notification", false);
                                    intent.putExtra("notification_url", "");
                                    intent.putExtra("notification_module", "");
                                    intent.putExtra("notification_module_name", "");
                                    intent.putExtra("notification_module_icon", "");
                                    intent.putExtra("notification_module_type", "");
                                    intent.putExtra("notification_module_chat_id", "");
                                    intent.putExtra("notification_module_guest_id", "");
                                    intent.putExtra("notification_module_hotel_id", "");
                                    intent.putExtra("notification_module_profile", "");
                                    intent.putExtra("notification_module_guest_type", -1);
                                    intent.putExtra("notification_module_chat_staff_id", 0);
                                    intent.putExtra("notification_module_staff_id", 0);
                                } else {
                                    intent.putExtra("notification", true);
                                    intent.putExtra("notification_url", act2.url);
                                    intent.putExtra("notification_module", act2.module);
                                    intent.putExtra("notification_module_name", act2.moduleName);
                                    intent.putExtra("notification_module_icon", act2.moduleIcon);
                                    intent.putExtra("notification_module_type", act2.type);
                                    intent.putExtra("notification_module_chat_id", act2.moduleChatId);
                                    intent.putExtra("notification_module_guest_id", act2.moduleGuestId);
                                    intent.putExtra("notification_module_hotel_id", act2.moduleHotelId);
                                    intent.putExtra("notification_module_profile", act2.moduleProfile);
                                    intent.putExtra("notification_module_guest_type", act2.moduleGuestType);
                                    intent.putExtra("notification_module_chat_staff_id", act2.moduleChatStaffId);
                                    intent.putExtra("notification_module_staff_id", act2.moduleStaffId);
                                }
                                act.startActivity(intent);
                                act.finish();
                            } else if (pair.second == 303) {
                                String target = pair.first.getRedirect().getModule();
                                switch (target) {
                                    case "lite":
                                        Intent intent = new Intent(act, Splash.class);
                                        intent.putExtra("FORCE_HOME", true);
                                        intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        act.startActivity(intent);
                                        act.finish();
                                        break;
                                    default:
                                        Intent intent2 = new Intent(act, LoginSlideShowActivity.class);
                                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        act.startActivity(intent2);
                                        act.finish();
                                        break;
                                }

                            } else if (pair.second == 403) {
                                Labels lgm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
                                act2.doOopsDialog(act, lgm.getOk(), lgm.getYour_selected_hotel_is_inactive_or_access_denied(), true, false);
                            } else {
                                String error;
                                if (pair.second == 102) {
                                    error = act2.noInternetTitle;
                                    act2.ldDesc.setText(act2.noInternetDesc);
                                    act2.ldDesc.setVisibility(View.VISIBLE);
                                } else {
                                    error = act2.lgm.getError();
                                }
                                act2.ld.setText(error);
                                // As in API 23's error branch, a network change restarts the whole
                                // flow at API 23, not at API 24.
                                act2.registeredNetwork = true;
                                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                                act.registerReceiver(act2.networkChangeReceiver, intentFilter);
                            }
                        }
                        break;
                    }
                } else {
                    return;
                }
            }
            // Reached after every handled result, and also after null or finishing results.
            configThreadRunning = false;
        }
    }
}
