/*
 * Runs the login screen on top of the SlideShowActivity base: it fills the user name from saved
 * preferences, lets the user show or hide the password, and posts the credentials as API operation
 * 26. APICallback chains the replies. A 200 from operation 26 saves the session and the
 * remember-me choice, then calls operation 23. A 303 from operation 23 either opens the screen
 * named by its redirect module or calls operation 24 with the redirect URL. A 200 from operation
 * 24 opens HomeActivity. Across the whole chain, loginInProgress blocks repeated submits and a
 * single shared progressDialog stays on screen until the chain ends or fails.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.RTCSessionManager;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.LoginDataModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.EditTextListener;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSlideShowActivity extends SlideShowActivity {

    /**
     * Tracks which eye state is shown, so each click on the eye layout flips between the masked
     * and the plain password.
     */
    boolean passwdVisible = false;
    /**
     * Set on the UI thread by the submit click and cleared by APICallback on each final outcome;
     * while true, further submit clicks return at once.
     */
    volatile boolean loginInProgress = false;
    LiteModel lm;
    /**
     * Kept across the chained calls 26, 23 and 24 so that whichever reply ends the chain can
     * dismiss the same dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Handed to the loading-dialog utility; it yields this activity while the activity is still
     * reachable.
     */
    public final WeakReference<LoginSlideShowActivity> weakAct = new WeakReference<>(this);
    /**
     * Created lazily by callAPI and reused for every later call from this activity.
     */
    FakeAsyncTask loginSlideShowAsync;
    String back_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These base-class settings are assigned right after super.onCreate and before the layout
        // is inflated.
        MODULE_ID = 1;
        modulePref = "slideShowImagesLogin";
        staticWallpaper = R.drawable.login_static_wallpaper;

        setContentView(R.layout.activity_login_slideshow);

        // Every visible label on this screen (title, hints, button, checkbox, error text) comes
        // from this model.
        lm = Core.getInstance().getDataHolder().getLiteModel();

        // The keys loginRememberMe, username and password are read from this private store;
        // APICallback writes loginRememberMe and username back and removes password.
        SharedPreferences prefs = getSharedPreferences("quickSettings", MODE_PRIVATE);
        boolean rememberMe = prefs.getBoolean("loginRememberMe", false);

        ImageView headImg = findViewById(R.id.login_head);

        RelativeLayout.LayoutParams headIconParams = (RelativeLayout.LayoutParams) headImg.getLayoutParams();
        // Pushes the header below the status bar: for example, an 84 px status bar plus 20 dp at
        // density 3 (60 px) gives a 144 px top margin.
        headIconParams.topMargin = getStatusBarHeight() + Math.round(ToolsUtils.convertDpToPixel(20, this));
        headImg.setLayoutParams(headIconParams);

        TextViewPlus errMsgTxt = findViewById(R.id.err_msg);

        TextViewPlus titleTV = findViewById(R.id.login_middle_title);
        titleTV.setText(ToolsUtils.capital(lm.getLabels().getList().getHello()));

        final EditTextPlus uetv = findViewById(R.id.login_edit_user);
        uetv.setIncludeFontPadding(false);
        Drawable unimg = ContextCompat.getDrawable(this, R.drawable.login_edit_user);
        if (uetv != null) {
            uetv.setHint(lm.getLabels().getList().getUsername());
            uetv.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
            int lineHeight = uetv.getLineHeight();
            if (unimg != null) {

                // Sizes the user icon from the text line height, so a 50 px line gives bounds of
                // 30 by 35 px; setCompoundDrawables needs explicit bounds to draw at all.
                unimg.setBounds(0, 0, (int) (lineHeight * 0.6), (int) (lineHeight * 0.7));
                uetv.setCompoundDrawables(unimg, null, null, null); // set drawableleft
            }
            // The user name is restored only when remember-me was saved and a non-empty name is
            // stored.
            if (rememberMe) {
                String username = prefs.getString("username", null);
                if (username != null && !username.isEmpty()) {
                    uetv.setText(username);
                }
            }
        }

        final EditTextPlus petv = findViewById(R.id.login_edit_passwd);
        petv.setIncludeFontPadding(false);

        petv.setHint(lm.getLabels().getList().getPassword());
        petv.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
        petv.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Each onUpdate from the custom EditText attaches one new watcher, and that watcher
        // handles a single text change only.
        petv.addListener(new EditTextListener() {

            public void onUpdate() {
                petv.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The watcher is removed before the replace, because replacing the
                        // Editable would otherwise call afterTextChanged again and recurse. It is
                        // never re-added, so later changes pass unfiltered until the next
                        // onUpdate.
                        petv.removeTextChangedListener(this);
                        // Removes every tab, newline and carriage return but keeps spaces, so
                        // "ab\tc\n" becomes "abc".
                        SpannableStringBuilder content = new SpannableStringBuilder(editable.toString().replaceAll("[\\t\\n\\r]+",""));
                        editable.replace(0, editable.length(), content);
                    }

                });
            }
        });

        if (rememberMe) {
            String password = prefs.getString("password", null);
            if (password != null && !password.isEmpty()) {
                petv.setText(password);
            }
        }

        Drawable unsee = ContextCompat.getDrawable(this, R.drawable.login_edit_unsee);
        Drawable see = ContextCompat.getDrawable(this, R.drawable.login_edit_see);

        final LinearLayout eye_layout = findViewById(R.id.login_eye_ly);

        final ImageView eyeImg = findViewById(R.id.login_eye);
        // Eye sizes in pixels: 17 dp square while the password is masked, 13 dp tall with 4 dp top
        // and bottom margins while it is visible.
        int eyeSize = Math.round(ToolsUtils.convertDpToPixel(17, this));
        int eyeSeeHeight = Math.round(ToolsUtils.convertDpToPixel(13, this));
        int eyeSeeMargin = Math.round(ToolsUtils.convertDpToPixel(4, this));


        eyeImg.getLayoutParams().height = eyeSize;
        eyeImg.getLayoutParams().width = eyeSize;
        eyeImg.requestLayout();

        eye_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (passwdVisible) {
                    passwdVisible = false;

                    eyeImg.setBackground(unsee);

                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) eyeImg.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, 0);
                    eyeImg.getLayoutParams().height = eyeSize;
                    eyeImg.requestLayout();

                    // The caret position is taken before the transformation is swapped and
                    // restored afterwards, because changing the transformation method can move the
                    // caret.
                    int pos = petv.getSelectionStart();
                    petv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    petv.setMaxLines(1);

                    // setSelection throws for a position outside the text, for example -1 when
                    // getSelectionStart finds no selection. That case is ignored and the caret
                    // stays wherever the framework left it.
                    try{
                    petv.setSelection(pos);
                    }catch (IndexOutOfBoundsException e){

                    }

                } else {
                    passwdVisible = true;
                    eyeImg.setBackground(see);

                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) eyeImg.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, eyeSeeMargin, layoutParams.rightMargin, eyeSeeMargin);
                    eyeImg.getLayoutParams().height = eyeSeeHeight;
                    eyeImg.requestLayout();

                    int pos = petv.getSelectionStart();
                    // HideReturnsTransformationMethod shows the password as plain text;
                    // setMaxLines(1) keeps the field on one line in both states.
                    petv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    petv.setMaxLines(1);
                    try{
                    petv.setSelection(pos);
                    }catch (IndexOutOfBoundsException e){

                    }
                }
            }
        });

        final ButtonPlus submitBtn = findViewById(R.id.login_submit_btn);
        submitBtn.setText(lm.getLabels().getList().getSign_in());
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // First guard against a second tap while a login chain is running. The
                // synchronized onClick and the check at the next level repeat the same test.
                if (loginInProgress) {
                    return;
                }

                if (uetv != null) {
                    Editable emailE = uetv.getText();
                    String username = "";
                    if (emailE != null) {
                        // Only the user name is trimmed. The password is sent exactly as typed,
                        // apart from the tab and newline stripping done by the watcher.
                        username = emailE.toString().trim();
                    }

                    Editable passwordE = petv.getText();
                    String password = "";
                    if (passwordE != null) {
                        password = passwordE.toString();
                    }

                    boolean passwordEmpty = false;

                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        if (!loginInProgress) {
                            loginInProgress = true;
                            errMsgTxt.setVisibility(View.GONE);

                            ProgressDialogUtil pbutil = new ProgressDialogUtil();
                            // The dialog is shown only if the utility returns one; the callback
                            // checks for null in the same way before dismissing it.
                            progressDialog = pbutil.setupLoadingDialog(weakAct.get(), getResources().getString(R.string.loading),false);
                            if (progressDialog != null) {
                                progressDialog.show();
                            }

                            JSONObject postData = new JSONObject();
                            JSONObject callBackData = new JSONObject();
                            try {
                                postData.put("username", username);
                                postData.put("password", password);

                                // Only the user name travels to the callback, where it comes back
                                // as the fourth element of the result; the password is not carried
                                // along.
                                callBackData.put("username", username);

                                // Operation 26 goes to the default endpoint (null URL); its reply
                                // arrives in APICallback.
                                callAPI(26, null, postData, callBackData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        errMsgTxt.setText(lm.getLabels().getList().getInvalid_username_or_password_please_try_again());
                        // Focus rule: if both fields are empty, only the user field gets focus;
                        // otherwise focus goes to whichever field is empty. For example, an empty
                        // password with a filled user name focuses the password.
                        if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)){
                            passwordEmpty = true ;
                        }
                        if (TextUtils.isEmpty(username)) {
                            uetv.requestFocus();
                        }
                        if (TextUtils.isEmpty(password) && !passwordEmpty) {
                            petv.requestFocus();
                        }
                        errMsgTxt.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        errMsgTxt.setPadding(0, 0, 0, 0);
        errMsgTxt.setIncludeFontPadding(false);

        final CheckBox cbox = findViewById(R.id.login_tick);
        cbox.setIncludeFontPadding(false);
        // The font asset must exist under this path, or createFromAsset fails while the screen is
        // being created.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Sofia_Pro_Regular.otf");
        cbox.setTypeface(typeface);
        cbox.setText(lm.getLabels().getList().getRemember_me());
        Drawable tickBMP = ContextCompat.getDrawable(this, R.drawable.login_tick_img);
        Drawable untickBMP = ContextCompat.getDrawable(this, R.drawable.login_untick_img);
        if (tickBMP != null && untickBMP != null) {
            int tickSize = Math.round(ToolsUtils.convertDpToPixel(15, this));

            // Both tick resources must be BitmapDrawables for these casts to succeed; each is
            // rescaled to a 15 dp square.
            Bitmap bitmapTick = ((BitmapDrawable)tickBMP).getBitmap();
            BitmapDrawable tickDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapTick, tickSize, tickSize, true));

            Bitmap bitmapunTick = ((BitmapDrawable)untickBMP).getBitmap();
            BitmapDrawable untickDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapunTick, tickSize, tickSize, true));



            // Order matters: a StateListDrawable uses the first state set that matches, and the
            // empty set matches every state, so the checked entry must come first.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, tickDrawable);
            stateListDrawable.addState(new int[]{}, untickDrawable);

            cbox.setButtonDrawable(stateListDrawable);
            // The saved remember-me choice is applied to the checkbox only inside this block, that
            // is, only when both tick drawables loaded.
            if (rememberMe) {
                cbox.setChecked(true);
            }
        }

        if (uetv != null) {
            uetv.setCursorVisible(true);
        }
    }


    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * An empty message falls back to the generic invalid-credentials label. The message must not
     * be null, since isEmpty is called on it directly.
     */
    void showLoginError(String message) {
        TextViewPlus errtxt = findViewById(R.id.err_msg);
        if (message.isEmpty()) {
            errtxt.setText(ToolsUtils.capital(lm.getLabels().getList().getInvalid_username_or_password_please_try_again()));
        } else {
            errtxt.setText(ToolsUtils.capital(message));
        }
        errtxt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each call wraps the operation code, URL, body and callback data in a new
     * ShareActivity.LongRunningTask and pairs it with a new APICallback on the one shared
     * FakeAsyncTask.
     */
    public void callAPI(int operation, String url, JSONObject postData, JSONObject data) {
        if (loginSlideShowAsync == null) {
            loginSlideShowAsync = new FakeAsyncTask();
        }
        loginSlideShowAsync.executeAsync(new ShareActivity.LongRunningTask(url, postData, data, operation), new APICallback());
    }

    class APICallback implements FakeAsyncTask.Callback {
        @Override
        public void onComplete(Object result) {
            // A null result, or one that arrives while this activity is finishing, is dropped
            // without touching the dialog or the login flag.
            if (result == null || isFinishing()) {
                return;
            }

            // The result is applied to whichever login screen is in front, found through the
            // application, rather than to the outer instance; if another screen is in front, the
            // result is ignored.
            Activity currAct = AltetiaApplication.getInstance().getCurrAct();
            if (!(currAct instanceof LoginSlideShowActivity)) {
                return;
            }
            final LoginSlideShowActivity instance = (LoginSlideShowActivity) currAct;
            // Layout of the result as used below: first is the parsed model, second the operation
            // code, third a status code (200, 303, 104, 102 and others), and fourth the callback
            // JSON that was passed to callAPI.
            Quadruple quadruple = (Quadruple) result;

            int operation = (int) quadruple.getSecond();
            switch (operation) {
                case 26: { // login with username and password
                    Pair pair = new Pair(quadruple.getFirst(), quadruple.getThird());
                    // On 200 the dialog and the login flag are left as they are, because the chain
                    // continues with operation 23.
                    if ((int) pair.second == 200) {
                        instance.saveSession(((LoginDataModel) pair.first).getSession());

                        SharedPreferences prefs = instance.getSharedPreferences("quickSettings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        CheckBox checkBox = instance.findViewById(R.id.login_tick);
                        JSONObject callback = (JSONObject) quadruple.getFourth();
                        try {
                            String username = callback.getString("username");

                            // Remember me keeps the user name only: the password is never stored,
                            // and one kept before is dropped.
                            if (checkBox.isChecked()) {
                                editor.putBoolean("loginRememberMe", true);
                                editor.putString("username", username);
                            } else {
                                editor.putBoolean("loginRememberMe", false);
                                editor.putString("username", "");
                            }
                            editor.remove("password");
                            editor.apply();
                            // The user name that logged in is stored as the user's own address in
                            // the RTC session contact info.
                            RTCSessionManager.getInstance().getContactedInfo(AltetiaApplication.getInstance().getAppContext()).setMyEmail(username);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Operation 23 is sent with no URL, body or callback data.
                        instance.callAPI(23, null, null, null);

                    } else if ((int) pair.second == 104) {
                        if (instance.progressDialog != null && instance.progressDialog.isShowing()) {
                            instance.progressDialog.dismiss();
                        }
                        instance.showLoginError(((LoginDataModel) pair.first).getMessage());
                        instance.loginInProgress = false;
                    } else {
                        if (instance.progressDialog != null && instance.progressDialog.isShowing()) {
                            instance.progressDialog.dismiss();
                        }
                        String changeTo = "";
                        // For 102 the snackbar shows the no-internet text; any other status shows
                        // the generic error.
                        if ((int) pair.second == 102) {
                            changeTo = instance.lgm.getMessages().getNo_internet_found();
                        } else {
                            changeTo = instance.lgm.getMessages().getError();
                        }
                        Snackbar.make(instance.rootView, changeTo, Snackbar.LENGTH_SHORT).show();

                        instance.loginInProgress = false;
                    }
                    break;
                }

                case 24: // timeline data
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Pair pair = new Pair(quadruple.getFirst(), quadruple.getThird());
                    loginInProgress = false;
                    if ((int) pair.second == 200) {
                        Core.getInstance().getDataHolder().setTimeLineApiModel(((TimeLineApiModel)pair.first));
                        saveSession(((TimeLineApiModel)pair.first).getSession());

                        // Every notification extra is set to an empty or neutral value (-1 for
                        // guest type, 0 for the ids), so HomeActivity opens as a plain launch with
                        // no notification.
                        Intent intent = new Intent(instance, HomeActivity.class);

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

                        cancelAllDownloadTasks();
                        startActivity(intent);
                        finish();
                    } else if ((int) pair.second == 303) { // 303 - Redirect
                        saveSession(((TimeLineApiModel)pair.first).getSession());

                        switch (((TimeLineApiModel)pair.first).getRedirect().getModule()) {
                            case "countrylist": //
                                Intent intent1 = new Intent(instance, CountryListSlideShowActivity.class);
                                intent1.putExtra("back_url", ((TimeLineApiModel)pair.first).getRedirect().getUrl());
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                cancelAllDownloadTasks();
                                startActivity(intent1);
                                finish();
                                break;
                            case "hotellist": //
                                Intent intent = new Intent(instance, HotelListSlideShowActivity.class);
                                intent.putExtra("back_url", ((TimeLineApiModel)pair.first).getRedirect().getUrl());

                                cancelAllDownloadTasks();
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                cancelAllDownloadTasks();
                                Intent intent2 = new Intent(instance, LoginSlideShowActivity.class);

                                startActivity(intent2);
                                finish();
                        }

                    } else {
                        String changeTo = "";
                        if ((int) pair.second == 102) {
                            changeTo = lgm.getMessages().getNo_internet_found();
                        } else {
                            changeTo = lgm.getMessages().getError();
                        }
                        Snackbar.make(rootView, changeTo, Snackbar.LENGTH_SHORT).show();
                    }

                    break;

                case 23: { // session and redirect after login
                    Pair p = new Pair(quadruple.getFirst(), quadruple.getThird());

                    // For operation 23 the expected success status is 303; any other status, 200
                    // included, falls through to the error snackbar.
                    if ((int) p.second == 303) {
                        // The switch-account flag compares the stored user id with the returned
                        // one before the stored id is updated. For example, stored 5 and returned
                        // 7 gives true and the stored id becomes 7; returned 0 also gives true,
                        // but the stored id stays 5.
                        Core.getInstance().getDataHolder().setSwitchAccount(
                                Core.getInstance().getDataHolder().getLiteModel().getUser_id() != ((LiteModel) p.first).getUser_id());
                        if (((LiteModel) p.first).getUser_id() != 0) {
                            Core.getInstance().getDataHolder().getLiteModel().setUser_id(((LiteModel) p.first).getUser_id());
                        }
                        instance.saveSession(((LiteModel) p.first).getSession());

                        // Each branch that leaves this screen dismisses the dialog first; the else
                        // branch keeps it open for operation 24, which dismisses it when its reply
                        // arrives.
                        if (((LiteModel) p.first).getRedirect().getModule().equals("login")) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Intent iLogin = new Intent(instance, LoginSlideShowActivity.class);
                            iLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            instance.cancelAllDownloadTasks();
                            instance.startActivity(iLogin);
                            instance.finish();
                        } else if (((LiteModel) p.first).getRedirect().getModule().equals("countrylist")) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Intent iCountry = new Intent(instance, CountryListSlideShowActivity.class);
                            iCountry.putExtra("back_url", ((LiteModel) p.first).getRedirect().getUrl());
                            iCountry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            instance.cancelAllDownloadTasks();
                            instance.startActivity(iCountry);
                            instance.finish();
                        } else if (((LiteModel) p.first).getRedirect().getModule().equals("hotellist")) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Intent iHotel = new Intent(instance, HotelListSlideShowActivity.class);
                            iHotel.putExtra("back_url", ((LiteModel) p.first).getRedirect().getUrl());
                            instance.cancelAllDownloadTasks();
                            instance.startActivity(iHotel);
                            instance.finish();
                        } else {
                            // Call API for the redirect url
                            instance.callAPI(24, ((LiteModel) p.first).getRedirect().getUrl(), null, null);
                        }
                        // Cleared for every 303 branch, including the one that chains to operation
                        // 24; the handler for 24 clears it again.
                        instance.loginInProgress = false;
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String changeTo = "";
                        if ((int) p.second == 102) {
                            changeTo = instance.lgm.getMessages().getNo_internet_found();
                        } else {
                            changeTo = instance.lgm.getMessages().getError();
                        }
                        Snackbar.make(instance.rootView, changeTo, Snackbar.LENGTH_SHORT).show();
                        instance.loginInProgress = false;
                    }
                    break;
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back presses are consumed without calling super, so the back key does not close the login
     * screen.
     */
    @Override
    public void onBackPressed() {
    }
}
