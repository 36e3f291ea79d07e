/*
 * Base screen that keeps a set of callback listeners, shows bottom-sheet dialogs built by
 * AltetiaDialogs, and moves between the app's screens. Callers register listeners through the
 * setters or public fields; each dialog's button and dismiss callbacks then fire the matching
 * listener, so a listener has to be in place before its dialog closes. onCreate loads the label
 * set into lm, which shareLoginAction and shareLiteAction read for button text and messages. The
 * class also saves the session, checks connectivity, and provides a Callable that sends each
 * network request to the app service according to a numeric task type.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;
import java.util.concurrent.Callable;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.CountryListAdapter;
import my.altetia.roomietools.adapter.HotelListAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.DataHolder;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.AltetiaDialogs;
import my.altetia.roomietools.model.CountriesModel;
import my.altetia.roomietools.model.HotelsModel;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.utils.ChatItemUtils;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;

import org.json.JSONObject;

/**
 * Most dialog helpers attach to the application's current activity rather than to this instance.
 * doDialog is the exception: it attaches to this activity.
 */
public class ShareActivity extends AppCompatActivity{
    /**
     * Label strings loaded by setShareAct during onCreate. They stay null until then, so the share
     * actions below depend on onCreate having run.
     */
    public Labels lm;
    public static final int RESPONSE_AltetiaAct = 1003;
    /**
     * getMainView reads this field, and activityContainer, from whichever HomeActivity or
     * CoreActivity is current, not from this instance.
     */
    public RelativeLayout mScrollView;
    public FrameLayout activityContainer;
    public ProgressDialog progressDialog;
    public ChatPullListener chatPullListener;
    private LogoutListener logoutListener;
    /**
     * qrListener has no setter, so callers assign it directly. doDialog fires it on its reset
     * paths, but for type 17 it uses the qrListener of the current RegisterRoomActivity.
     */
    public QRListener qrListener;
    private RedirectListener redirectListener;
    private FinishListener finishListener;
    public RegisterRoomListener registerRoomListener;
    private OrderRequestListener orderRequestListener;
    private OrderListener orderListener;
    public RefreshListener refreshListener;
    FakeAsyncTask shareActAsync;

    public interface ChatPullListener {
        void onChatPull();
    }
    public void setChatPullListener(ChatPullListener listener){
        chatPullListener = listener;
    }
    /**
     * Fired only by doDialog type 14: button 1 passes true and button 2 passes false.
     */
    public interface LogoutListener {
        void onLogout(boolean state);
    }
    public void setLogoutListener(LogoutListener listener){
        logoutListener = listener;
    }
    /**
     * Fired from the onDismiss of doRedirectDialog. Because that runs when the dialog closes, a
     * listener set right after the dialog is shown still receives the call.
     */
    public interface RedirectListener {
        void onRedirect();
    }
    public void setRedirectListener(RedirectListener listener){
        redirectListener = listener;
    }
    /**
     * Fired whenever the oops dialog closes, including the timed auto-dismiss that doOopsDialog
     * schedules when finish is true.
     */
    public interface FinishListener {
        void onFinish();
    }
    public void setFinishListener(FinishListener listener){
        finishListener = listener;
    }
    /**
     * In this class, onReset is fired by doDialog types 16 to 19. onResetNoNetwork and
     * onResetNotHotelWifi are called on the current RegisterRoomActivity's listener after a type
     * 17 confirm.
     */
    public interface QRListener {
        void onReset();
        void onResetNoNetwork();
        void onResetNotHotelWifi();
        void onMasterSuccess();
    }
    /**
     * Fired by doDoneDialog with finish_type 0 when the dialog closes.
     */
    public interface RegisterRoomListener {
        void onSuccessRegister();
    }
    public void setRegisterRoomListener(RegisterRoomListener listener){
        registerRoomListener = listener;
    }
    /**
     * Fired when button 1 of the confirm-order dialog is pressed.
     */
    public interface OrderRequestListener {
        void onConfirmOrderRequest();
    }
    public void setOrderRequestListener(OrderRequestListener listener){
        orderRequestListener = listener;
    }
    /**
     * doDoneDialog calls onOrderSuccess when a finish_type 1 dialog closes, and calls
     * onOrderFailed from button 1 of a finish_type 2 dialog.
     */
    public interface OrderListener {
        void onOrderSuccess();
        void onOrderFailed();
    }
    public void setOrderListener(OrderListener listener){
        orderListener = listener;
    }
    /**
     * Fired by doDoneDialog with finish_type 4 when the dialog closes.
     */
    public interface RefreshListener {
        void onRefreshOutsource();
    }
    public void setRefreshListener(RefreshListener listener){
        refreshListener = listener;
    }

    /**
     * Returns the root view of the app's current activity. It is null when no activity is current
     * or when the current one is neither a HomeActivity nor a CoreActivity.
     */
    public View getMainView() {
        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
        if (currAct == null) return null;
        if (currAct instanceof HomeActivity) return ((HomeActivity)currAct).mScrollView;
        else if (currAct instanceof CoreActivity) return ((CoreActivity)currAct).activityContainer;
        return null;
    }

    //-------------------------- Country list --------------------------
    CountryListAdapter displayLoginCountries(List<CountriesModel> cm_l_adapater, EditTextPlus ctv, RecyclerView countryRecyclerView, CountryListSlideShowActivity clssAct) {
        // The layout manager is set before the adapter so the list is laid out vertically from the
        // first bind. The adapter is returned so the caller keeps a handle on it.
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        CountryListAdapter countryListAdapter = new CountryListAdapter(cm_l_adapater, ctv, countryRecyclerView, clssAct);
        countryRecyclerView.setAdapter(countryListAdapter);
        return countryListAdapter;
    }

    //-------------------------- Hotel list --------------------------
    HotelListAdapter displayLoginHotels(List<HotelsModel> cm_l_adapater, EditTextPlus ctv, RecyclerView hotelRecyclerView, HotelListSlideShowActivity clssAct) {
        // Same wiring as displayLoginCountries, but for hotels: a vertical LinearLayoutManager
        // first, then a HotelListAdapter, which is returned to the caller.
        hotelRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        HotelListAdapter hotelListAdapter = new HotelListAdapter(cm_l_adapater, ctv, hotelRecyclerView, clssAct);
        hotelRecyclerView.setAdapter(hotelListAdapter);
        return hotelListAdapter;
    }

    //-------------------------- Save Session --------------------------
    public void saveSession(String session) {
        // A null session is ignored. Otherwise the in-memory copy is set first so readers see it
        // at once, and the "session" key in the "quickSettings" preferences is written from a
        // separate thread.
        if (session != null) {
            Core.getInstance().getDataHolder().setSession(session);
            new Thread(() -> {
                SharedPreferences.Editor editor = getSharedPreferences("quickSettings", MODE_PRIVATE).edit();
                editor.putString("session", session);
                editor.apply();
            }).start();
        }
    }

    //-------------------------- Auto Start --------------------------
    public void handleAutoStart() { // POWERMANAGER_INTENTS
        // Scans DataHolder.POWERMANAGER_INTENTS, and the labelled break stops at the first intent
        // that resolves to an activity. If none resolve, the method does nothing.
        boolean complicated = false;
        intentFor:
        for (Intent intent : DataHolder.POWERMANAGER_INTENTS){
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null){
                complicated = true;
                break intentFor;
            }
        }
        // On the first run with a resolvable intent, the dontShowAutoStartPermPageBool flag is
        // stored before the type 2 dialog is shown, so the prompt appears at most once for as long
        // as that preference is kept. Later runs call ChatItemUtils.checkChatError instead.
        if (complicated){
            SharedPreferences preferences = getSharedPreferences("quickSettings", MODE_PRIVATE);
            Boolean dont_show_again = preferences.getBoolean("dontShowAutoStartPermPageBool", false);

            if (!dont_show_again) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("dontShowAutoStartPermPageBool", true);
                editor.apply();
                String msg = getString(R.string.autostart_dialog);
                doDialog(null, msg, "OK", null, null, null, 2);
            } else ChatItemUtils.checkChatError();
        }
    }

    //-------------------------- Redirect Dialog --------------------------
    public void doRedirectDialog(final Context context, String btnName, String body) {
        // Returns early when no activity is current; in that case no dialog appears and the
        // redirect listener is never fired. The dialog title comes from the oops label.
        Labels lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
        if (currAct == null) return;

        AltetiaDialogs dialog = Core.getInstance().getAltetiaDialogs(false);
        // The context passed in is used alongside the current activity, and 15 is the dialog type
        // handed to AltetiaDialogs.
        BottomSheetDialog bottomSheetDialog = dialog.bottomDialog(currAct, context, btnName, null, lm.getOops(), body, null, 15, new AltetiaDialogs.BottomSheetListener() {
            @Override
            public void onButton1Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
                // The dismissal redirects, in onDismiss.
            }
            @Override
            public void onButton2Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onButton3Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
            }

            // onDismiss runs however the dialog closes, so any button leads to the redirect.
            // setCanceledOnTouchOutside(false) below stops an outside tap from closing it.
            @Override
            public void onDismiss(BottomSheetDialog dialog) {
                if (redirectListener != null) redirectListener.onRedirect();
            }
        });
        if (bottomSheetDialog != null){
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            bottomSheetDialog.show();
        }
    }

    //-------------------------- Oops Dialog --------------------------
    public void doOopsDialog(final Context context, String btnName, String body, boolean touchOutside, boolean finish) {
        // Unlike the redirect dialog, this method does not check whether an activity is current;
        // it passes the current activity to AltetiaDialogs as it is.
        final BottomSheetDialog bottomSheetDialog;
        Labels lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        AltetiaDialogs dialog = Core.getInstance().getAltetiaDialogs(false);
        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
        bottomSheetDialog = dialog.bottomDialog(currAct, context, btnName, null, lm.getOops(), body, null, 1, new AltetiaDialogs.BottomSheetListener() {
            @Override
            public void onButton1Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onButton2Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onButton3Clicked(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
            @Override
            public void onDismiss(BottomSheetDialog dialog) {
                // Runs on every close, so a button press, the touchOutside cancel and the timed
                // dismiss all reach finishListener.
                if (finishListener != null) finishListener.onFinish();
            }
        });

        if (bottomSheetDialog != null){
            bottomSheetDialog.setCanceledOnTouchOutside(touchOutside);
            bottomSheetDialog.show();

            if (finish){
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one, such as the main thread.
                final Handler handler = new Handler();
                // After 3000 ms the dialog closes by itself, which fires onDismiss and
                // finishListener. The isFinishing check and the catch stop a dismiss against a
                // window that is already going away from crashing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ((!isFinishing()) && (bottomSheetDialog != null) ) bottomSheetDialog.dismiss();
                        } catch (Exception ignored) {}
                    }
                }, 3000);
            }
        }
    }

    //-------------------------------- Dialog --------------------------------
    public void doDialog(String title, String msg, String label1, String label2, final String data, final Drawable drawable, final int dialog_type) {
        // Dialog types 16 to 20 get the light-theme dialog set and every other type gets the dark
        // one. For example, type 17 is light and type 2 is dark.
        boolean light_theme = false;
        switch (dialog_type) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                light_theme = true;
                break;
            default:
                light_theme = false;
                break;
        }
        AltetiaDialogs dialog = Core.getInstance().getAltetiaDialogs(light_theme);
        BottomSheetDialog bottomSheetDialog = dialog.bottomDialog(this, this, label1, label2, title, msg, drawable, dialog_type, new AltetiaDialogs.BottomSheetListener() {
            // This flag separates a button close from any other close. Each button sets it before
            // calling dismiss(), so onDismiss sees the right value whenever it runs.
            private boolean dimissByButton;
            @Override
            public void onButton1Clicked(BottomSheetDialog dialog) {
                dimissByButton = true;
                dialog.dismiss();
                // Type 14 tells logoutListener true here; button 2 sends false.
                if (dialog_type == 14) {
                    if (logoutListener != null) logoutListener.onLogout(true);
                } else if (dialog_type == 17) {
                    // For type 17, the reaction depends on the connection type reported for the
                    // current RegisterRoomActivity. A value of -1 means no network and 0 means not
                    // on hotel wifi; any other value is passed to callCheckMasterQr along with
                    // data.
                    Activity currAct = AltetiaApplication.getInstance().getCurrAct();
                    if (currAct instanceof RegisterRoomActivity) {
                        RegisterRoomActivity activity = (RegisterRoomActivity) currAct;
                        int conn_type = Core.getInstance().getAppService().getConnectionType(activity, 3);
                        if (conn_type == -1) {
                            if (activity.qrListener != null) activity.qrListener.onResetNoNetwork();
                        } else if (conn_type == 0) {
                            if (activity.qrListener != null) activity.qrListener.onResetNotHotelWifi();
                        } else
                            activity.callCheckMasterQr(data, conn_type);
                    }
                }
            }
            @Override
            public void onButton2Clicked(BottomSheetDialog dialog) {
                dimissByButton = true;
                dialog.dismiss();
                if (dialog_type == 14) {
                    if (logoutListener != null) logoutListener.onLogout(false);
                } else if (dialog_type == 17) {
                    if (qrListener != null) qrListener.onReset();
                }
            }
            @Override
            public void onButton3Clicked(BottomSheetDialog dialog) {
                dimissByButton = true;
                dialog.dismiss();
                // Type 2 tries each power-manager intent in order and starts the first one that
                // resolves and launches without throwing. An ActivityNotFoundException or
                // SecurityException moves the loop on to the next intent.
                if (dialog_type == 2) {
                    for (Intent intent : DataHolder.POWERMANAGER_INTENTS)
                        try {
                            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                startActivity(intent);
                                break;
                            }
                        } catch (ActivityNotFoundException | SecurityException e) {
                            // loop to next available match
                        }
                } else if (dialog_type == 18 || dialog_type == 16 || dialog_type == 19) {
                    if (qrListener != null) qrListener.onReset();
                }
            }
            @Override
            public void onDismiss(BottomSheetDialog dialog) {
                // Types 16 to 19 reset the QR flow when the dialog closes without a button press.
                // Type 20 shares the light theme but is not reset here.
                if (!dimissByButton && (dialog_type == 17 || dialog_type == 18 || dialog_type == 16 || dialog_type == 19)){
                    if (qrListener != null) qrListener.onReset();
                }
            }
        });
        if (bottomSheetDialog != null){
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            // show() can throw BadTokenException when the activity's window is no longer valid.
            // The exception is logged instead of crashing the app.
            try {
                bottomSheetDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    //-------------------------- Done Dialog --------------------------
    public void doDoneDialog(final int finish_type, final Context context, String title, String body, Drawable drawable) {
        // Returns early with no current activity. This dialog always uses the light theme.
        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
        if (currAct == null) return;
        AltetiaDialogs dialog = Core.getInstance().getAltetiaDialogs(true);
        BottomSheetDialog bottomSheetDialog = dialog.bottomDialogDone(currAct, context, title, body, drawable, finish_type, new AltetiaDialogs.BottomSheetListener() {
            @Override
            public void onButton1Clicked(BottomSheetDialog dialog) {
                // Only finish_type 2 reacts to button 1: it reports the order as failed, then
                // closes. onDismiss has no case for 2, so no success callback follows.
                if (finish_type == 2) {
                    orderListener.onOrderFailed();
                    dialog.dismiss();
                }
            }
            @Override
            public void onButton2Clicked(BottomSheetDialog dialog) { }
            @Override
            public void onButton3Clicked(BottomSheetDialog dialog) { }
            @Override
            public void onDismiss(BottomSheetDialog dialog) {
                // The dismiss() call inside onDismiss mirrors the other buttons. The switch picks
                // a listener by finish_type, and types other than 0, 1 and 4 fire nothing. The
                // matching listener is called without a null check, so it must be set before the
                // dialog closes.
                dialog.dismiss();
                switch (finish_type) {
                    case 0:
                        registerRoomListener.onSuccessRegister();
                        break;
                    case 1:
                        orderListener.onOrderSuccess();
                        break;
                    case 4:
                        refreshListener.onRefreshOutsource();
                        break;
                }
            }
        });
        if (bottomSheetDialog != null){
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            bottomSheetDialog.show();
        }
    }

    //-------------------------- Confirm Order Dialog --------------------------
    public void doConfirmOrderDialog(final Context context, String body, String btnName1, String btnName2) {
        // Returns early with no current activity. Only button 1 acts: it fires
        // orderRequestListener, which is called without a null check, and then closes the dialog.
        // Buttons 2 and 3 do nothing.
        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
        if (currAct == null) return;
        AltetiaDialogs dialog = Core.getInstance().getAltetiaDialogs(false);
        BottomSheetDialog bottomSheetDialog = dialog.confirmOrder(currAct, context, body, btnName1, btnName2, new AltetiaDialogs.BottomSheetListener() {
            @Override
            public void onButton1Clicked(BottomSheetDialog dialog) {
                orderRequestListener.onConfirmOrderRequest();
                dialog.dismiss();
            }
            @Override
            public void onButton2Clicked(BottomSheetDialog dialog) { }
            @Override
            public void onButton3Clicked(BottomSheetDialog dialog) { }
            @Override
            public void onDismiss(BottomSheetDialog dialog) {
                dialog.dismiss();
            }
        });
        if (bottomSheetDialog != null){
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            bottomSheetDialog.show();
        }
    }

    //-------------------------- Live Chat Screen --------------------------
    public void showLiveChatScreen(String chat_id, String guest_id, String hotel_id, String profile, int guest_type, int chat_staff_id, int staff_id) {
        // String.valueOf on a String argument turns null into the text "null". Here chat_id and
        // guest_id always arrive as non-null strings, unlike in shareAction, which passes the
        // values through unchanged.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chat_id", String.valueOf(chat_id));
        intent.putExtra("guest_id", String.valueOf(guest_id));
        intent.putExtra("hotel_id", hotel_id);
        intent.putExtra("profile", profile);
        intent.putExtra("guest_type", guest_type);
        // For staff
        if (guest_type == 7) {
            intent.putExtra("chat_staff_id", chat_staff_id);
            intent.putExtra("staff_id", staff_id);
        }
        startActivity(intent);
    }

    //-------------------------- Check Connection --------------------------
    public boolean haveNetworkConnection() {
        // If the system service is missing, the empty array leaves both flags false and the method
        // returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = new NetworkInfo[0];
        if (connectivityManager != null) netInfo = connectivityManager.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        // Only networks whose type name is WIFI or MOBILE, in any letter case, count as connected.
        // Any other type name is skipped even when it is connected.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnected()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) if (ni.isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    //-------------------------- Share Action --------------------------
    public void shareAction(String chat_id, String guest_id, String hotel_id, String profile, int guest_type, int chat_staff_id, int staff_id) {
        // Builds the same ChatActivity intent as showLiveChatScreen, except that chat_id and
        // guest_id are stored as given, so a null stays null.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chat_id", chat_id);
        intent.putExtra("guest_id", guest_id);
        intent.putExtra("hotel_id", hotel_id);
        intent.putExtra("profile", profile);
        intent.putExtra("guest_type", guest_type);
        // For staff
        if (guest_type == 7) {
            intent.putExtra("chat_staff_id", chat_staff_id);
            intent.putExtra("staff_id", staff_id);
        }
        startActivity(intent);
    }

    //-------------------------- Share Login Action --------------------------
    public void shareLoginAction(String response_code) {
        // An empty response code goes straight to the login screen. Otherwise the code is shown as
        // the dialog body, and login opens when the dialog closes. Both paths rely on lm having
        // been loaded in onCreate.
        if (response_code.isEmpty()) startAct(0, null);
        else {
            doRedirectDialog(this, lm.getOk(), response_code);
            setRedirectListener(() -> startAct(0, null));
        }
    }

    public void shareLiteAction(String response_code, final String lite) {
        // Same flow as shareLoginAction, but the dialog shows the inactive-hotel label instead of
        // the response code, and the target is startAct(2, lite).
        if (response_code.isEmpty()) startAct(2, lite);
        else {
            doRedirectDialog(this, lm.getOk(), lm.getYour_selected_hotel_is_inactive_or_access_denied());
            setRedirectListener(() -> startAct(2, lite));
        }
    }

    /**
     * Cases 0, 2, 3 and 4 start their screen in a cleared task and finish this one. Case 1 opens
     * RegisterRoomActivity on top and keeps this screen. Any other value does nothing.
     */
    public void startAct(int finish_type, String lite){
        switch (finish_type) {
            case 0: // Recall login
                Intent intent = new Intent(this, LoginSlideShowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case 3:
                Intent countryIntent = new Intent(this, CountryListSlideShowActivity.class);
                countryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                countryIntent.putExtra("back_url", lite);
                startActivity(countryIntent);
                finish();
                break;
            case 4:
                Intent hotelIntent = new Intent(this, HotelListSlideShowActivity.class);
                hotelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                hotelIntent.putExtra("back_url", lite);
                startActivity(hotelIntent);
                finish();
                break;
            case 2: // Recall lite
                Intent splashIntent = new Intent(this, Splash.class);
                // Case 2 restarts through Splash with FORCE_HOME set to true and passes lite on as
                // back_url, the same extra name that the list screens receive.
                splashIntent.putExtra("FORCE_HOME", true);
                splashIntent.putExtra("back_url", lite);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splashIntent);
                finish();
                break;
            case 1:
                startActivity(new Intent(this, RegisterRoomActivity.class));
                break;
        }
    }

    //-------------------------- set ShareAct --------------------------
    public void setShareAct() {
        // Pulls the label list out of the shared DataHolder; every label read in this class goes
        // through this lm field or a local copy of it.
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
    }

    //-------------------------- Override --------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Labels are loaded right after super.onCreate, so lm is ready for any call made later in
        // the activity's life.
        super.onCreate(savedInstanceState);
        setShareAct();
    }

    //-------------------------- Long running task --------------------------
    public static class LongRunningTask implements Callable<Quadruple> {
        private final String url;
        private final Integer task_type;
        private final JSONObject callBackJ, postDataJ;
        public LongRunningTask(String url, JSONObject postDataJ, JSONObject callBackJ, Integer task_type) {
            this.url = url;
            this.postDataJ = postDataJ;
            this.callBackJ = callBackJ;
            this.task_type = task_type;
        }
        // Dispatches the request to the app service by task type
        @Override
        public Quadruple call() {
            Quadruple result = null;
            // Any task type without a case leaves result null, and that null is returned to the
            // caller.
            switch (task_type) {
                case 24:
                case 25:
                    // Types 24 and 25 record the URL as the timeline URL before fetching, so
                    // DataHolder holds the last timeline address requested.
                    Core.getInstance().getDataHolder().setTimelineURL(url);
                    result = Core.getInstance().getAppService().getTimeLine(url, task_type, callBackJ);
                    break;
                case 2:
                    result = Core.getInstance().getAppService().getSearchContact(url, task_type, postDataJ, callBackJ);
                    break;
                case 6:
                    // Type 6 calls the same contact search as type 2 but passes no callback
                    // object.
                    result = Core.getInstance().getAppService().getSearchContact(url, task_type, postDataJ, null);
                    break;
                case 26:
                    // For the login call, the thread's priority is lowered to nice value 9 first;
                    // on Android a higher nice value means lower priority. This applies to
                    // whatever thread runs call().
                    android.os.Process.setThreadPriority(9);
                    result = Core.getInstance().getAppService().postLogin(task_type, postDataJ, callBackJ);
                    break;
                case 4:
                case 23:
                    // Types 4 and 23 share the lite fetch, which takes only the URL and the type.
                    result = Core.getInstance().getAppService().getLite(url, task_type);
                    break;
                case 1:
                    result = Core.getInstance().getAppService().getPermissionRoomRegister(url, task_type);
                    break;
                case 21:
                    result = Core.getInstance().getAppService().postRoomRegister(task_type, postDataJ);
                    break;
                case 5:
                    result = Core.getInstance().getAppService().getSignOut(task_type);
                    break;
                case 19:
                    result = Core.getInstance().getAppService().sendCallReport(url, task_type, postDataJ);
                    break;
                case 8:
                    result = Core.getInstance().getAppService().registerDLNA(url, task_type, postDataJ, callBackJ);
                    break;
                case 15:
                    result = Core.getInstance().getAppService().createGroup(url, task_type, postDataJ);
                    break;
                case 14:
                    result = Core.getInstance().getAppService().getStaffList(url, task_type);
                    break;
                case 17:
                    result = Core.getInstance().getAppService().updateGroupName(url, task_type, postDataJ);
                    break;
                case 18:
                    result = Core.getInstance().getAppService().updateStaffList(url, task_type, postDataJ);
                    break;
                case 16:
                    result = Core.getInstance().getAppService().getGroupInfo(url, task_type);
                    break;
                case 12:
                    result = Core.getInstance().getAppService().sendChatMessage(url, task_type, postDataJ, callBackJ);
                    break;
                case 10:
                    result = Core.getInstance().getAppService().getChatFilter(task_type, postDataJ);
                    break;
                case 20:
                    result = Core.getInstance().getAppService().checkMasterQr(url, task_type, postDataJ);
                    break;
                case 13:
                    result = Core.getInstance().getAppService().getTranslateLanguage(url, task_type, postDataJ, callBackJ);
                    break;
                case 9:
                case 11:
                    // Types 9 and 11 share the chat history request, which uses only the callback
                    // object and no URL.
                    result = Core.getInstance().getAppService().getChatHistoryShare(task_type, callBackJ);
                    break;
                case 22:
                    result = Core.getInstance().getAppService().postRid(url, task_type, postDataJ);
                    break;
            }
            return result;
        }
    }

    /**
     * Does nothing here. It is public and not final, so subclasses may override it to handle a
     * task result.
     */
    public void isOk(Quadruple result){ }
}
