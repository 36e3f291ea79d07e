/*
 * Runs a room-registration screen. A QR camera view decodes a sticker code and posts it for
 * detection, and the returned status decides whether to show a room-number form or a dialog.
 * Submitting the form posts the typed number together with the same scanned code, and
 * callCheckMasterQr checks a master QR by its rid. All three requests share one FakeAsyncTask that
 * preAPI creates lazily while it shows a loading dialog. Every result lands in APICallback, which
 * dismisses that dialog and switches on request number 20, 21 or 22, and reinitQr relaunches the
 * activity so another code can be scanned.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.util.Pair;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.PostResultModel;
import my.altetia.roomietools.model.RidModel;
import my.altetia.roomietools.model.RoomRegisterModel;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own QR read listener and click listener, so onQRCodeRead and onClick are the entry
 * points for decoded frames and for taps on the register button and the flash toggle.
 */
public class RegisterRoomActivity extends CoreActivity implements QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener{

    private static final String TAG = "RegisterRoomActivity";
    private QRCodeReaderView qrCodeReaderView;
    /**
     * Localized label set, filled in onCreate and used for every visible string, hint and dialog
     * text on this screen.
     */
    private Labels lm;
    private TextViewPlus txtToolbarTitle, txtInstruction, txtMessage;
    private ButtonPlus btnRegister;
    private EditTextPlus editRoomNo;
    private ImageView toolBarIcon, imgScan, qrReaderIcon, btnImgBack, flashLamp;
    private RelativeLayout overlapLayout;
    private LinearLayout layoutInstructor;
    /**
     * Holds the last error text put into txtMessage, either the required-field message or a
     * server-supplied message from request 21.
     */
    private String message;
    /**
     * Elapsed-realtime time of the last accepted QR read. onQRCodeRead drops any read that arrives
     * less than 3000 ms after it.
     */
    private long mLastClickTime = 0;
    /**
     * Text of the last accepted scan, sent as qr_code by both the detection request and the room
     * registration request, so a scan must be accepted before the form's request carries a code.
     */
    private volatile String qrScan;
    /**
     * Room number from the field, overwritten on each global layout pass and again, trimmed, when
     * the register button is tapped.
     */
    private volatile String roomNo;
    /**
     * Only record of torch state, so the flash button and onStop both read and update it whenever
     * they change the torch.
     */
    private boolean flashIsEnable = false;
    /**
     * Runner shared by all three requests. It stays null until preAPI first creates it, so preAPI
     * has to run before any executeAsync call.
     */
    FakeAsyncTask regRoomAsync;
    private WeakReference<RegisterRoomActivity> weakAct = new WeakReference<>(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_room);
        super.onCreate(savedInstanceState);
        // Labels are fetched once here, before any view text or dialog uses them.
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        // Assigned to the qrListener field, which this class does not declare. APICallback case 22
        // reaches onMasterSuccess and onReset through it, and reinitQr is reached through onReset.
        qrListener = new ShareActivity.QRListener() {
            @Override
            public void onReset() {
                reinitQr();
            }

            @Override
            public void onResetNoNetwork() {
                // Same no-network dialog that onQRCodeRead shows when the connection type is -1.
                doDialog
                        (
                                lm.getWifi_required(),
                                lm.getPlease_connect_to_wifi_or_mobile_network(),
                                lm.getOk(),
                                null, null,
                                getDrawable(R.drawable.wifi_icon),
                                16
                        );
            }

            @Override
            public void onResetNotHotelWifi() {
                doDialog
                        (
                                lm.getWifi_required(),
                                lm.getPlease_connect_to_hotel_wifi(),
                                lm.getOk(),
                                null, null,
                                getDrawable(R.drawable.wifi_icon),
                                18
                        );
            }

            @Override
            public void onMasterSuccess() {
                doDialog
                        (
                                lm.getSuccessful(),
                                lm.getMaster_qr_has_been_successfully_registered(),
                                lm.getOk(),
                                null, null,
                                getDrawable(R.drawable.popup_success),
                                19
                        );
            }
        };
        txtToolbarTitle = findViewById(R.id.title2);
        toolBarIcon = findViewById(R.id.toolbar_icon2);
        // Swaps the shared toolbar icon for the register-room image on this screen.
        toolBarIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_room));
        txtInstruction = findViewById(R.id.txt_instruction);
        qrReaderIcon = findViewById(R.id.qr_reader_icon);
        editRoomNo = findViewById(R.id.edit_room_number);
        txtMessage = findViewById(R.id.txt_message);
        layoutInstructor = findViewById(R.id.layout_instruction);
        btnRegister = findViewById(R.id.btn_register);
        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        overlapLayout = findViewById(R.id.overlap_layout);
        imgScan = findViewById(R.id.img_icon_scan);
        flashLamp = findViewById(R.id.flash_lamp);
        // Autofocus runs every 1000 ms, and decoding is on from the start until GrayOutQrWindow
        // turns it off after a read.
        qrCodeReaderView.setAutofocusInterval(1000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setBackCamera();
        // The camera starts right away in onCreate. After a read it stays stopped until reinitQr
        // relaunches the activity and onCreate runs again.
        qrCodeReaderView.startCamera();
        // All screen texts come from the label set, so the displayed language follows the loaded
        // labels.
        txtToolbarTitle.setText(lm.getRegister_room_number());
        txtInstruction.setText(lm.getLocate_this_sticker_in_the_room_and_scan_qr_code());
        btnRegister.setText(lm.getRegister());
        editRoomNo.setHint(lm.getRoom_number());
        // Both views route to onClick, which tells them apart by view id.
        flashLamp.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        // Runs on every layout pass of the parent, so roomNo follows the field text without a text
        // watcher. When the text is longer than 30 characters the cursor is moved to the start; a
        // 31-character entry gets selection index 0 on the next layout.
        findViewById(R.id.parent).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Editable editable = editRoomNo.getText();
                {
                    // If the field has no Editable yet, roomNo keeps its previous value.
                    if (editable == null) { return; }
                    roomNo = editable.toString();
                    if (roomNo.length() > 30) {
                        editRoomNo.setSelection(0);
                    }
                }
            }
        });
    }

    /**
     * Replaces the base toolbar setup, because this layout carries its own toolbar2.
     */
    @Override
    public void initToolbar() {
        // Hides the shared toolbar from the base activity and makes this layout's own toolbar the
        // action bar.
        toolbar_extern.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        initBackButton();
    }

    @Override
    public void initBackButton() {
        btnImgBack = findViewById(R.id.toolbar_back2);
        final View parent = (View) btnImgBack.getParent();
        // Posted so the hit rectangle is read after the parent has laid out the button; before
        // layout the rectangle would still be empty.
        parent.post( new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                btnImgBack.getHitRect(rect);
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                rect.bottom += 100; // increase bottom hit area
                rect.right += 100;  // increase right hit area
                // The parent's touch delegate widens the tappable area by 100 px on each side, so
                // a 48 by 48 button accepts touches across a 248 by 248 region.
                parent.setTouchDelegate( new TouchDelegate( rect , btnImgBack));
            }
        });
        btnImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Debounced and synchronized. If a read at elapsed time 10000 ms is accepted, reads up to
     * 12999 ms return at once and a read at 13000 ms passes. The camera is also stopped after
     * acceptance, so further frames are unlikely to arrive at all.
     */
    @Override
    public synchronized void onQRCodeRead(String text, PointF[] points) {
        if (SystemClock.elapsedRealtime()-mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // Stops decoding and the camera before any network work, so no new codes reach this method
        // while the request runs.
        GrayOutQrWindow();
        // Stored before the connection check, so the code is kept even when the no-network dialog
        // is shown instead of a request.
        qrScan = text;
        final int status = Core.getInstance().getAppService().getConnectionType(this, 1);
        // A value of -1 is treated as no connection and shows a dialog without sending anything;
        // any other value is sent to the server.
        if (status == -1){
            doDialog
                    (
                            lm.getWifi_required(),
                            lm.getPlease_connect_to_wifi_or_mobile_network(),
                            lm.getOk(),
                            null, null,
                            getDrawable(R.drawable.wifi_icon),
                            16
                    );
        }else {
            JSONObject json = new JSONObject();
            try {
                // The connection type value is sent under both keys.
                json.put("temp_connectionType", status);
                json.put("using_wifi", status);
                json.put("qr_code", qrScan);
                // preAPI must come before executeAsync because it creates regRoomAsync on first
                // use and shows the loading dialog that APICallback dismisses.
                preAPI();
                // Request number 20 matches case 20 in APICallback, which chooses between opening
                // the room form and showing a dialog.
                regRoomAsync.executeAsync(new ShareActivity.LongRunningTask(Core.getInstance().getUrlGenerator().getMasterQrDetectorURL(), json, null, 20), new APICallback());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once a code is accepted. Within this class the way back to scanning is reinitQr,
     * which relaunches the activity rather than restarting the camera here.
     */
    public void GrayOutQrWindow() {
        qrCodeReaderView.setQRDecodingEnabled(false);
        qrReaderIcon.setVisibility(View.GONE);
        qrCodeReaderView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Turns the torch off when the screen leaves view and resets the icon and flag, so the
        // button shows off when the screen returns.
        if (flashIsEnable){
            qrCodeReaderView.setTorchEnabled(false);
            flashLamp.setImageResource(R.drawable.flash_off);
            flashIsEnable = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera after base teardown, even if GrayOutQrWindow already stopped it
        // after a read.
        qrCodeReaderView.stopCamera();
    }

    /**
     * Method to set form display according to available status
     * @param isInfoCame status boolean
     */
    private void setRoomFormVisibility(boolean isInfoCame){
        // True after an accepted detection: shows the room field, overlay, button and message area
        // and hides the scan icon and instructions. False clears the message and field and
        // restores the scanning view.
        if (isInfoCame){
            editRoomNo.setVisibility(View.VISIBLE);
            overlapLayout.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);
            imgScan.setVisibility(View.GONE);
            txtMessage.setVisibility(View.VISIBLE);
            layoutInstructor.setVisibility(View.GONE);
        }else{
            txtMessage.setText("");
            editRoomNo.setText("");
            // INVISIBLE rather than GONE keeps the field's space in the layout while it is hidden.
            editRoomNo.setVisibility(View.INVISIBLE);
            overlapLayout.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);
            txtMessage.setVisibility(View.GONE);
            imgScan.setVisibility(View.VISIBLE);
            layoutInstructor.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  Method to set drawable on edit text according to error status of fields
     * @param error status boolean
     */
    private void setEditTextDrawable(boolean error){
        // Index 0 is the left compound drawable. Its bounds are copied onto the replacement key
        // icon, so the field must already have a left drawable before this runs.
        Drawable editTextDrawable = editRoomNo.getCompoundDrawables()[0];
        if (error){
            editTextDrawable = getResources().getDrawable(R.drawable.key_red);
            editTextDrawable.setBounds(editRoomNo.getCompoundDrawables()[0].getBounds());
            editRoomNo.setCompoundDrawables(editTextDrawable, null, null, null);
            // Background and text color change together with the icon, so the red and blue states
            // stay consistent on all three.
            editRoomNo.setBackground(getResources().getDrawable(R.drawable.edit_text_room_register_err));
            editRoomNo.setTextColor(getResources().getColor(R.color.Red));
        }else {
            editTextDrawable = getResources().getDrawable(R.drawable.key_blue);
            editTextDrawable.setBounds(editRoomNo.getCompoundDrawables()[0].getBounds());
            editRoomNo.setCompoundDrawables(editTextDrawable, null, null, null);
            editRoomNo.setBackground(getResources().getDrawable(R.drawable.edit_text_room_register));
            editRoomNo.setTextColor(getResources().getColor(R.color.toolsTheme));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the two views registered in onCreate; any other id falls to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.btn_register:
                Editable editable = editRoomNo.getText();
                if (editable == null) { return; }
                // Trimmed, so a field holding only spaces counts as empty: "   " becomes "" and
                // shows the required message.
                roomNo = editable.toString().trim();
                if ("".equals(roomNo)) {
                    message = lm.getRoom_number_is_required();
                    txtMessage.setText(message);
                    setEditTextDrawable(true);
                    // In the empty case the hint is also recolored, because an empty field shows
                    // its hint instead of text.
                    editRoomNo.setHintTextColor(getResources().getColor(R.color.errorHint));
                } else {
                    // As in onQRCodeRead, -1 means no connection and shows the dialog without
                    // sending anything.
                    final int statusConn = Core.getInstance().getAppService().getConnectionType(this, 2);
                    if (statusConn == -1){
                        doDialog
                                (
                                        lm.getWifi_required(),
                                        lm.getPlease_connect_to_wifi_or_mobile_network(),
                                        lm.getOk(),
                                        null,
                                        null,
                                        getDrawable(R.drawable.wifi_icon),
                                        20
                                );
                    }else {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("room_number", roomNo);
                            // Sends the code kept from the last accepted scan together with the
                            // typed number.
                            json.put("qr_code", qrScan);
                            preAPI();
                            // Request 21 is created with a null URL here, and its result is
                            // handled by case 21 in APICallback.
                            regRoomAsync.executeAsync(new ShareActivity.LongRunningTask(null, json, null, 21), new APICallback());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.flash_lamp:
                // Toggles the torch, the icon and the flag together.
                if (flashIsEnable){
                    qrCodeReaderView.setTorchEnabled(false);
                    flashLamp.setImageResource(R.drawable.flash_off);
                    flashIsEnable = false;
                }else {
                    qrCodeReaderView.setTorchEnabled(true);
                    flashLamp.setImageResource(R.drawable.flash_on);
                    flashIsEnable = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-sets the activity so a new QR code can be scanned.
     */
    public void reinitQr() {
        // Resets the form and field styling, then relaunches this activity with its own intent and
        // finishes the current one. Zero transition animations make the restart look like an
        // in-place reset, and onCreate starts the camera again.
        setRoomFormVisibility(false);
        setEditTextDrawable(false);
        startActivity(getIntent());
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * do before any API call
     */
    public void preAPI(){
        // Created once and reused, so all requests run through the same FakeAsyncTask.
        if (regRoomAsync == null) {regRoomAsync = new FakeAsyncTask();}
        // The loading dialog is built on the application's current activity rather than on this
        // instance, and it is shown only if setup returned one.
        progressDialog = new ProgressDialogUtil().setupLoadingDialog(
                AltetiaApplication.getInstance().getCurrAct(),
                lm.getLoading(), true
        );
        if (progressDialog != null){
            progressDialog.show();
        }
    }

    /**
     * Call CheckMasterQr API
     * @param rid rid of the master QR
     * @param status int network status
     */
    public void callCheckMasterQr(String rid, int status){
        // Request 22 goes to the master-QR URL built from rid. Case 22 in APICallback reports
        // success or starts a rescan through qrListener.
        JSONObject json = new JSONObject();
        try {
            json.put("rid", rid);
            json.put("using_wifi", status);
            preAPI();
            regRoomAsync.executeAsync(new ShareActivity.LongRunningTask(Core.getInstance().getUrlGenerator().getMasterQrURL(rid), json, null, 22), new APICallback());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One callback is shared by all requests. It casts the result to a Quadruple whose second
     * value is the request number and whose third value is the status.
     */
    @SuppressWarnings("unchecked")
    private class APICallback implements FakeAsyncTask.Callback{
        @Override
        public void onComplete(final Object result) {
            // A null result, or an activity that is already finishing, returns before the dismiss
            // below, so the loading dialog is left as it is.
            if (result == null || isFinishing()) { return; }
            try {
                // Dismissal is wrapped so that a missing or detached dialog only prints a stack
                // trace instead of stopping the result handling.
                progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Each case checks that the current activity is a RegisterRoomActivity before acting,
            // so a result that arrives after the user has moved to another screen is dropped.
            final Activity currentAct = AltetiaApplication.getInstance().getCurrAct();
            final Quadruple<?, Integer, Integer, Integer> quadruple = (Quadruple<?, Integer, Integer, Integer>) result;
            // The case numbers 20, 21 and 22 are the same numbers passed to LongRunningTask in
            // onQRCodeRead, onClick and callCheckMasterQr.
            switch (quadruple.getSecond()) {
                case 21: {
                    if (!(currentAct instanceof RegisterRoomActivity)) { return; }
                    final RegisterRoomActivity registerAct = (RegisterRoomActivity) currentAct;
                    final Pair<RoomRegisterModel, Integer> roomRegisterPair = new Pair<>((RoomRegisterModel) quadruple.getFirst(), quadruple.getThird());
                    // Status 200 with isFlag true saves the returned session, shows the done
                    // dialog and sets a listener that calls reinitQr so the next room can be
                    // scanned. Status 200 with isFlag false does nothing.
                    if (roomRegisterPair.second == 200) {
                        if (roomRegisterPair.first.isFlag()){
                            saveSession(roomRegisterPair.first.getSession());
                            doDoneDialog(0, registerAct, lm.getQr_has_been_successfully_registered(), lm.getSuccessful(), getDrawable(R.drawable.popup_success));
                            setRegisterRoomListener(new ShareActivity.RegisterRoomListener() {
                                @Override
                                public void onSuccessRegister() {
                                    reinitQr();
                                }
                            });
                        }
                    }
                    else if (roomRegisterPair.second == 105) {
                        // For status 105 the redirect module decides. With "lite" and an empty
                        // redirect message, the user goes straight to Splash with FORCE_HOME and
                        // the back URL; with a message, the redirect dialog is shown first. Any
                        // other module shows the model's message and turns the field red.
                        switch (roomRegisterPair.first.getRedirect().getModule()) {
                            case "lite":
                                if (roomRegisterPair.first.getRedirect().getMessage().isEmpty()) {
                                    Intent intent = new Intent(registerAct, Splash.class);
                                    intent.putExtra("FORCE_HOME", true);
                                    intent.putExtra("back_url", roomRegisterPair.first.getRedirect().getUrl());
                                    // NEW_TASK together with CLEAR_TASK clears the task, so Splash
                                    // starts as its only activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    doRedirectDialog(registerAct,
                                            lm.getOk(),
                                            lm.getYour_selected_hotel_is_inactive_or_access_denied());
                                    setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(registerAct, Splash.class);
                                            intent.putExtra("FORCE_HOME", true);
                                            intent.putExtra("back_url", roomRegisterPair.first.getRedirect().getUrl());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                }
                                break;
                            default:
                                message = roomRegisterPair.first.getMessage();
                                txtMessage.setText(message);
                                setEditTextDrawable(true);
                        }
                    }
                    else if (roomRegisterPair.second == 102){
                        doDialog
                                (
                                        lm.getWifi_required(),
                                        lm.getPlease_connect_to_wifi_or_mobile_network(),
                                        lm.getOk(),
                                        null, null,
                                        getDrawable(R.drawable.wifi_icon),
                                        20
                                );
                    }
                    else {
                        // Any status not listed above only shows a generic error snackbar and
                        // leaves the form unchanged.
                        final String error = lm.getError();
                        Snackbar.make(findViewById(android.R.id.content),
                                error, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 20: {
                    if (!(currentAct instanceof RegisterRoomActivity)) { return; }
                    final RegisterRoomActivity activity = (RegisterRoomActivity) currentAct;
                    // Result of the detection request from onQRCodeRead. Statuses 200, 108 and 110
                    // open the room form, while 102, 109, 113, 114 and 115 show dialogs.
                    final Pair<PostResultModel, Integer> pair1 = new Pair<>((PostResultModel) quadruple.getFirst(), quadruple.getThird());
                    if (pair1.second == 200) {
                        activity.setRoomFormVisibility(true);
                    }
                    else if (pair1.second == 102){
                        activity.doDialog
                                (
                                        activity.lm.getWifi_required(),
                                        activity.lm.getPlease_connect_to_wifi_or_mobile_network(),
                                        activity.lm.getOk(),
                                        null,
                                        null,
                                        activity.getDrawable(R.drawable.wifi_icon),
                                        16
                                );
                    }
                    else if (pair1.second == 113) {
                        activity.doDialog
                                (
                                        activity.lm.getWifi_required(),
                                        activity.lm.getPlease_connect_to_hotel_wifi(),
                                        activity.lm.getOk(),
                                        null,
                                        null,
                                        activity.getDrawable(R.drawable.wifi_icon),
                                        18
                                );
                    }
                    else if (pair1.second == 114) {
                        activity.doDialog
                                (
                                        activity.lm.getMaster_qr_detected(),
                                        activity.lm.getThis_master_qr_is_already_in_used_please_contact_altetia_to_reset(),
                                        activity.lm.getOk(),
                                        null,
                                        null,
                                        null,
                                        18
                                );
                    }
                    else if (pair1.second == 115) {
                        // Only this dialog receives the returned rid, together with register and
                        // cancel labels.
                        activity.doDialog
                                (
                                        activity.lm.getMaster_qr_detected(),
                                        activity.lm.getPlease_ensure_that_you_are_connected_to_hotel_wifi_before_proceeding_to_register(),
                                        activity.lm.getRegister(),
                                        activity.lm.getCancel(),
                                        pair1.first.getRid(),
                                        null,
                                        17
                                );
                    }
                    else if (pair1.second == 108) {
                        activity.setRoomFormVisibility(true);
                    }
                    else if (pair1.second == 110) {
                        activity.setRoomFormVisibility(true);
                    }
                    else if (pair1.second == 109) {
                        activity.doDialog
                                (
                                        activity.lm.getWifi_required(),
                                        activity.lm.getPlease_connect_to_hotel_wifi(),
                                        activity.lm.getOk(),
                                        null,
                                        null,
                                        activity.getDrawable(R.drawable.wifi_icon),
                                        18
                                );
                    }
                    else {
                        // Any other status shows a snackbar and, 3000 ms later, relaunches the
                        // scanner through reinitQr.
                        final String message = activity.lm.getError();
                        Snackbar.make(activity.activityContainer, message, Snackbar.LENGTH_SHORT).show();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The current activity is looked up again inside the runnable,
                                // because the screen may have changed or be finishing after the
                                // delay.
                                final Activity currentAct = AltetiaApplication.getInstance().getCurrAct();
                                if (!(currentAct instanceof RegisterRoomActivity)) { return; }
                                final RegisterRoomActivity activity = (RegisterRoomActivity) currentAct;
                                if (!activity.isFinishing()) {
                                    activity.reinitQr();
                                }
                            }
                        }, 3000); // reset the scanner after 3 seconds
                    }
                    break;
                }
                case 22: {
                    // Result of callCheckMasterQr: status 200 reports success through qrListener,
                    // 116 starts a rescan at once, and any other status shows a message and then
                    // rescans.
                    final Pair<RidModel, Integer> pair1 = new Pair<>((RidModel) quadruple.getFirst(), quadruple.getThird());
                    if (!(currentAct instanceof RegisterRoomActivity)) { return; }
                    final RegisterRoomActivity registerAct = (RegisterRoomActivity) currentAct;
                    if (pair1.second == 200) {
                        if (qrListener != null){
                            qrListener.onMasterSuccess();
                        }
                    }
                    else if (pair1.second == 116) {
                        if (qrListener != null){
                            qrListener.onReset();
                        }
                    }
                    else {
                        // Status 102 gets the no-internet text, and every other failing status
                        // gets the generic error text.
                        final String message = (pair1.second == 102) ? lm.getNo_internet_found() : lm.getError();
                        final View activityContainer = registerAct.getMainView();
                        // With a container view, the message is a snackbar and the rescan waits
                        // 3000 ms. Without one, a toast is shown and the rescan happens
                        // immediately.
                        if(activityContainer != null) {
                            Snackbar.make(activityContainer, message, Snackbar.LENGTH_SHORT).show();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Finishing is checked again after the delay, and any
                                    // exception thrown by the reset is caught and dropped.
                                    try {
                                        if (!registerAct.isFinishing()) {
                                            if (qrListener != null){
                                                qrListener.onReset();
                                            }
                                        }
                                    }
                                    catch (Exception e1) {}
                                }
                            }, 3000); // reset the scanner after 3 seconds
                        }
                        else{
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            if (qrListener != null){
                                qrListener.onReset();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
