/*
 * Drives the screen for one voice call in either direction. It shows the ringing or incoming
 * state, plays a ringtone, obtains microphone permission, routes audio through AppRTCAudioManager
 * and turns button taps into CallSetting actions. It registers with RTCClient for session events
 * in onCreate and removes itself in onDestroy; those events update the texts, stop the ringtone
 * and close the screen. Call stages are posted to a report endpoint, and the start report's
 * response stores a call history in CallReportModel whose id and session the later reports read.
 * Ending a call, by a tap or by the session closing, finishes the activity two seconds later.
 */
package my.altetia.roomietools.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.lorvevio.videochat.AppRTCAudioManager;
import com.lorvevio.videochat.RTCClient;
import com.lorvevio.videochat.RTCSession;
import com.lorvevio.videochat.callbacks.RTCSessionEventsCallback;
import com.google.android.material.snackbar.Snackbar;

import java.util.Map;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.CallSetting;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.RTCSessionManager;
import my.altetia.roomietools.model.CallReportModel;
import my.altetia.roomietools.utils.PermissionManager;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.RingtoneServices;
import my.altetia.roomietools.utils.TextViewPlus;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends CoreActivity implements View.OnClickListener, RTCSessionEventsCallback {
    /**
     * Request code passed to PermissionManager and matched again in onRequestPermissionsResult.
     */
    public static final int MICROPHONE_PERMISSION = 200;
    public static final String IS_INCOMING_CALL = "isIncomingCall";
    /**
     * Sent as call_status in the end, not-answered and rejected reports.
     */
    private static final int CALL_STATUS_ENDED = 2;
    private static final int CALL_STATUS_NOT_ANSWERED = 3;
    private static final int CALL_STATUS_REJECTED = 4;
    private AppCompatImageButton btnEndCall, btnAcceptCall, btnMic, btnSpeaker;
    private TextViewPlus txtOpponentName, txtCallDesc, txtDecline;
    private LinearLayout layoutProfile, layoutAcceptCall, layoutEndCall;
    private RingtoneServices ringtoneServices;
    private Context context;
    private boolean isIncomingCall, timerStart, isMicOn = true, isSpeakerOn = false;
    private Chronometer callDuration;
    private AppRTCAudioManager audioManager;
    /**
     * Set by onSessionClosed; onDestroy reads it so that an outgoing call whose session already
     * closed is not sent an END_CALL action.
     */
    private volatile boolean isSessionClosed = false;
    /**
     * Becomes true when the call is answered, either by the accept button or by
     * onCallAcceptByUser; the end button uses it to choose between ending and rejecting, and
     * between the end and not-answered reports.
     */
    private volatile boolean callHasAccepted;
    private ImageView imgProfile;
    /**
     * Read from the call_between extra and 0 when absent; the value 2 switches the profile picture
     * to the guest image, and the value is sent unchanged in the start report.
     */
    private int callBetween;
    /**
     * Created on the first report and reused for each later one.
     */
    FakeAsyncTask callAsync;


    /**
     * Each constant selects both the report URL and the request body built in callSendReportAPI.
     */
    public enum callReport {
        REPORT_START_CALL, REPORT_PICKUP_CALL, REPORT_CALL_END, REPORT_NOT_ANSWERED, REPORT_CALL_REJECTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        RTCClient.getInstance(context).addSessionCallbacksListener(this);
        // Lets the call screen appear over the lock screen and wake the display: API 27 and above
        // use the activity methods and may ask to dismiss the keyguard, while older versions set
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        context = this;
        // Without extras, the call is treated as outgoing with callBetween 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isIncomingCall = bundle.getBoolean(IS_INCOMING_CALL, false);
            callBetween = bundle.getInt("call_between", 0);
        }
        layoutProfile = findViewById(R.id.layout_profile);
        layoutAcceptCall = findViewById(R.id.layout_accept_call);
        layoutEndCall = findViewById(R.id.layout_end_call);
        btnEndCall = findViewById(R.id.btn_end_call);
        btnAcceptCall = findViewById(R.id.btn_accept_call);
        btnMic = findViewById(R.id.btn_mic);
        btnSpeaker = findViewById(R.id.btn_speaker);
        txtOpponentName = findViewById(R.id.txt_opponents_names);
        txtCallDesc = findViewById(R.id.txt_call_desc);
        txtDecline = findViewById(R.id.txt_decline);
        callDuration = findViewById(R.id.call_duration);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sofia_Pro_Regular.otf");
        callDuration.setTypeface(tf, Typeface.NORMAL);

        imgProfile = findViewById(R.id.img_profile);
        if (callBetween == 2) {
            imgProfile.setImageResource(R.drawable.guest_circle);
        }

        btnEndCall.setOnClickListener(this);
        btnAcceptCall.setOnClickListener(this);
        btnMic.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        // The audio manager must exist before requestMicPermission, which starts it when the
        // permission is already held; setupUI then starts the ringtone and, for an outgoing call,
        // the start report.
        initAudioManager();
        requestMicPermission();
        setupUI();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupUI() {
        ringtoneServices = new RingtoneServices(this, R.raw.ringtone_outgoing);
        // An incoming call keeps the accept and decline controls. An outgoing one hides them and
        // reports the call start at once, which later gives the pickup and end reports a history
        // to refer to.
        if (isIncomingCall) {
            txtCallDesc.setText(lm.getIncoming_voice_call());
            ringtoneServices.startMediaPlayer(false);
        } else {
            txtDecline.setVisibility(View.INVISIBLE);
            txtCallDesc.setText(lm.getRinging());
            layoutAcceptCall.setVisibility(View.GONE);
            ringtoneServices.startMediaPlayer(true);
            callSendReportAPI(callReport.REPORT_START_CALL);
        }

        // Stays as the shown name when the opponent map is null or holds no matching key.
        String OpponentName = "unknown caller";
        Map<String, String> map = RTCSessionManager.getInstance().getContactedInfo(this).getOpponentInfo();
        // show who's call
        if (map != null) {
            // An incoming call names its caller, an outgoing one its receiver.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (isIncomingCall && entry.getKey().equals("caller")) {
                    OpponentName = entry.getValue();
                } else if (!isIncomingCall && entry.getKey().equals("receiver"))
                    OpponentName = entry.getValue();
            }
        }
        txtOpponentName.setText(OpponentName);
    }

    private void setAcceptCallUI() {
        layoutAcceptCall.setVisibility(View.GONE);
        callDuration.setVisibility(View.VISIBLE);
        // Basing the chronometer on the current elapsed time makes it count from 00:00 at
        // acceptance.
        callDuration.setBase(SystemClock.elapsedRealtime());
        callDuration.start();
        timerStart = true;
        btnMic.setVisibility(View.VISIBLE);
        btnSpeaker.setVisibility(View.VISIBLE);
        txtDecline.setVisibility(View.INVISIBLE);
        txtCallDesc.setVisibility(View.INVISIBLE);
    }

    private void requestMicPermission() {

        // Either asks for RECORD_AUDIO, whose answer comes back through onRequestPermissionsResult
        // and re-enters here, or, with the permission held, starts the audio manager with a
        // listener that ignores device changes.
        if (!PermissionManager.isHasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionManager.requestPermission(this, Manifest.permission.RECORD_AUDIO, MICROPHONE_PERMISSION);
        } else {
            if (audioManager != null)
                audioManager.start((audioDevice, availableAudioDevices) -> {
                });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MICROPHONE_PERMISSION:
                // A grant calls requestMicPermission again, which now takes the start branch; an
                // empty or denied result shows a snackbar and leaves the audio manager unstarted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMicPermission();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Microphone permission denied", Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void micSetting(boolean isOpen) {
        // Turns the current session's local audio track on or off; any exception from this chain
        // of getters is shown as the generic error snackbar.
        try {
            RTCSession rtcSession = RTCSessionManager.getInstance().getRtcSession();
            rtcSession.getMediaStreamManager().getLocalAudioTrack().setEnabled(isOpen); //Turn on/off microphone
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(findViewById(android.R.id.content), lm.getError(), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the manager once, defaulting to the earpiece; the headset and Bluetooth listeners
     * are empty, so those changes trigger nothing in this activity.
     */
    private void initAudioManager() {
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(context);
            audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            audioManager.setOnWiredHeadsetStateListener((plugged, hasMicrophone) -> {
            });
            audioManager.setBluetoothAudioDeviceStateListener(connected -> {
            });
        }
    }

    /**
     * Cycles the output: any device other than the speaker switches to the speaker. From the
     * speaker it goes to Bluetooth if available, else a wired headset if available, else the
     * earpiece. For example, the speaker with only a wired headset attached moves to the headset.
     */
    private void speakerSetting() {
        if (audioManager != null) {
            if (audioManager.getSelectedAudioDevice() != AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE && audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
            } else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE && audioManager.getAudioDevices().contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET)) {
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
            } else {
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    public void finishCallActWithError() {
        // The view updates are posted through txtCallDesc so they run on the UI thread.
        txtCallDesc.post(() -> {
            callDuration.setVisibility(View.INVISIBLE);
            callDuration.stop();
            txtCallDesc.setVisibility(View.VISIBLE);
            txtCallDesc.setText(lm.getError());
        });
        delayedFinishAct();
    }

    private void delayedFinishAct() {
        // The two-second delay keeps the final status text on screen; the isFinishing check skips
        // a second finish when both the end tap and onSessionClosed schedule one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 2000);
    }

    @Override
    public void initToolbar() {
        toolbar_extern.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept_call:
                // Sends the accept action, switches to the in-call layout with its timer, silences
                // the ringtone and records the acceptance for the end button.
                CallSetting.getInstance().callAction(CallSetting.callOption.ACCEPT_CALL);
                setAcceptCallUI();
                ringtoneServices.stopMediaPlayer();
                callHasAccepted = true;

                break;
            case R.id.btn_end_call:
                String call_end_msg = "Call ended";

                // Incoming and answered ends the call, and incoming and unanswered rejects it with
                // the declined text. Outgoing always ends it and reports end or not answered,
                // depending on whether the other side picked up. The incoming branches send no
                // report here.
                if (isIncomingCall && callHasAccepted) {
                    CallSetting.getInstance().callAction(CallSetting.callOption.END_CALL);
                } else if (isIncomingCall) {
                    call_end_msg = lm.getCall_declined();
                    CallSetting.getInstance().callAction(CallSetting.callOption.REJECT_CALL);
                } else {
                    CallSetting.getInstance().callAction(CallSetting.callOption.END_CALL);
                    if (callHasAccepted)
                        callSendReportAPI(callReport.REPORT_CALL_END);
                    else
                        callSendReportAPI(callReport.REPORT_NOT_ANSWERED);
                }
                // The closing text is shown, and the screen finishes two seconds later without
                // waiting for the session to close.
                txtCallDesc.setText(call_end_msg);
                txtCallDesc.setVisibility(View.VISIBLE);
                delayedFinishAct();
                ringtoneServices.stopMediaPlayer();
                break;

            case R.id.btn_mic:

                isMicOn = !isMicOn;
                btnMic.setImageResource(isMicOn ? R.drawable.ic_mic_menu : R.drawable.ic_mic_mute_menu);
                micSetting(isMicOn);
                break;

            case R.id.btn_speaker:
                // isSpeakerOn only picks the icon; speakerSetting chooses the device from the
                // manager's current selection.
                isSpeakerOn = !isSpeakerOn;
                btnSpeaker.setImageResource(isSpeakerOn ? R.drawable.ic_speaker_on_menu : R.drawable.ic_speaker_off_menu);
                speakerSetting();
                break;
            default:
                break;
        }
    }

    /**
     * This method and onCallRejectByUser update the text, silence the ringtone and post the
     * matching report; they leave closing the screen to onSessionClosed.
     */
    @Override
    public void onUserNotAnswer(RTCSession session, Integer userID) {
        txtCallDesc.setText("Call not Answered");
        ringtoneServices.stopMediaPlayer();
        callSendReportAPI(callReport.REPORT_NOT_ANSWERED);
    }

    @Override
    public void onCallRejectByUser(RTCSession session, Integer userID, Map<String, String> userInfo) {
        txtCallDesc.setText(lm.getCall_declined());
        ringtoneServices.stopMediaPlayer();
        callSendReportAPI(callReport.REPORT_CALL_REJECTED);
    }

    @Override
    public void onCallAcceptByUser(RTCSession session, Integer userID, Map<String, String> userInfo) {
        // The pickup report sent here relies on the history saved from the start report's
        // response.
        callHasAccepted = true;
        setAcceptCallUI();
        ringtoneServices.stopMediaPlayer();
        callSendReportAPI(callReport.REPORT_PICKUP_CALL);
    }


    @Override
    public void onReceiveHangUpFromUser(RTCSession session, Integer userID, Map<String, String> userInfo) {
        ringtoneServices.stopMediaPlayer();
        txtCallDesc.setText("Call ended");
        txtCallDesc.setVisibility(View.VISIBLE);
        // Only the caller's side reports the end here; this handler doesn't finish the activity,
        // which onSessionClosed does.
        if (!isIncomingCall)
            callSendReportAPI(callReport.REPORT_CALL_END);

    }

    @Override
    public void onSessionClosed(RTCSession session) {
        // Marks the session closed for onDestroy, stops the timer if it ran, releases the ringtone
        // player and schedules the close.
        isSessionClosed = true;
        if (timerStart) {
            timerStart = false;
            callDuration.stop();
        }
        ringtoneServices.stopMediaPlayer();
        ringtoneServices.releaseMediaPlayer();
        delayedFinishAct();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An outgoing call whose session hasn't closed is ended here, so leaving the screen also
        // ends the call.
        if (!isIncomingCall && !isSessionClosed) {
            CallSetting.getInstance().callAction(CallSetting.callOption.END_CALL);
        }
        RTCClient.getInstance(this).removeSessionsCallbacksListener(this);
        // Clearing the shared history keeps the next call's reports from using this call's id and
        // session.
        CallReportModel.getInstance().setCallHistory(null);
        audioManager.stop();
    }

    /**
     * Because super is not called, the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void callSendReportAPI(callReport callReport) {

        // The URL depends on the report kind; the stored history stays null until a start report's
        // response has saved one.
        String url = Core.getInstance().getUrlGenerator().getVoiceCallReportURL(callReport);
        CallReportModel.CallHistory callHistory = CallReportModel.getInstance().getCallHistory();
        JSONObject req = new JSONObject();
        boolean built = false;

        try {
            switch (callReport) {
                case REPORT_START_CALL:
                    // The start report names the callee by the first id in the contacted opponent
                    // list.
                    req.put("call_between", callBetween);
                    req.put("call_type", 1);
                    req.put("lorvevio_id", RTCSessionManager.getInstance().getContactedInfo(context).getOpponetListId().get(0));
                    break;

                case REPORT_PICKUP_CALL:
                    // Relies on the history saved from the start report response; until then
                    // callHistory is null and the exception is caught below, so nothing is sent.
                    req.put("call_history_id", callHistory.getId());
                    req.put("call_session", callHistory.getCall_session());
                    break;

                case REPORT_CALL_END:
                    // The chat connection id is added only for non-staff chats; the not-answered
                    // and rejected cases below follow the same rule.
                    if (!Core.getInstance().getDataHolder().isStaffChat())
                        req.put("connection_id", Core.getInstance().getDataHolder().getWebsocket_chat_connection_id());
                    req.put("call_history_id", callHistory.getId());
                    req.put("call_session", callHistory.getCall_session());
                    req.put("call_status", CALL_STATUS_ENDED);
                    break;

                case REPORT_NOT_ANSWERED:
                    if (!Core.getInstance().getDataHolder().isStaffChat())
                        req.put("connection_id", Core.getInstance().getDataHolder().getWebsocket_chat_connection_id());
                    req.put("call_history_id", callHistory.getId());
                    req.put("call_session", callHistory.getCall_session());
                    req.put("call_status", CALL_STATUS_NOT_ANSWERED);
                    break;

                case REPORT_CALL_REJECTED:
                    if (!Core.getInstance().getDataHolder().isStaffChat())
                        req.put("connection_id", Core.getInstance().getDataHolder().getWebsocket_chat_connection_id());
                    req.put("call_history_id", callHistory.getId());
                    req.put("call_session", callHistory.getCall_session());
                    req.put("call_status", CALL_STATUS_REJECTED);
                    break;
            }
            // Reached only when every put succeeded; any exception skips it and leaves built
            // false.
            built = true;
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The request is sent in finally, but only once its body was built: a report that
            // failed (no stored history yet, no opponent) is not posted.
            if (callAsync == null)
                callAsync = new FakeAsyncTask();

            // Tag 19, given to LongRunningTask, is the value that APICallback checks in the result
            // before acting.
            if (built)
                callAsync.executeAsync(new ShareActivity.LongRunningTask(url, req, null, 19), new APICallback(callReport));
        }

    }

    private class APICallback implements FakeAsyncTask.Callback {

        private CallActivity.callReport mCallReport;

        public APICallback(CallActivity.callReport _callReport) {
            mCallReport = _callReport;
        }


        @Override
        public void onComplete(Object result) {
            // Responses that arrive while the activity is finishing are dropped.
            if (result != null && !isFinishing()) {
                Quadruple quadruple = (Quadruple) result;
                // Only the start report's response is used: with tag 19, a third element of 200
                // and the model's flag set, its call history becomes the shared one that later
                // reports read.
                if ((Integer) quadruple.getSecond() == 19) {
                    switch (mCallReport) {
                        case REPORT_START_CALL:
                            Pair<CallReportModel, Integer> pairReportStart = new Pair<>((CallReportModel) quadruple.getFirst(), (Integer) quadruple.getThird());
                            if (pairReportStart.second == 200) {
                                if (pairReportStart.first.isFlag()) {
                                    CallReportModel.getInstance().setCallHistory(pairReportStart.first.getCallHistory());
                                }
                            }
                            break;
                    }
                }
            }
        }
    }
}
