/*
 * Starts or stops the text-to-speech foreground service, based on flags from the timeline API
 * model and a saved user preference. checkTTSSetting decides on each incoming event, and
 * setTTSEnable stores the user's choice and applies it at once.
 */
package my.altetia.roomietools.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.service.ToolsLiteServices;

public class TextToSpeechUtils {

    public void checkTTSSetting(boolean isReceivedNotification, String message) {
        TimeLineApiModel timeLineApi = Core.getInstance().getDataHolder().getTimeLineApiModel();
        // The service starts in two cases. One is when the event is not a notification and voice
        // call is shown. The other is when internal chat and the live chat menu are both shown,
        // live chat is enabled, and the user has TTS on. Otherwise the service is stopped.
        if ((!isReceivedNotification && timeLineApi.getVoicecall().isShow())
                // check TTS and notification on by admin
                || (timeLineApi.getInternalchat().isShow() && timeLineApi.getLiveChatMenu().isShow()
                // check TTS and notification on by user
                && Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().isEnable_live_chat()
                && isTTSEnable())) {
            startTTSService(isReceivedNotification, message);
            return;
        }
        Intent serviceIntent = new Intent(AltetiaApplication.getInstance().getAppContext(), ToolsLiteServices.class);
        AltetiaApplication.getInstance().getAppContext().stopService(serviceIntent);
    }

    public boolean isTTSEnable() {
        SharedPreferences preferences = AltetiaApplication.getInstance().getAppContext().getSharedPreferences("TTS_Service", Context.MODE_PRIVATE);
        // The default is true, so TTS counts as on until the user turns it off.
        return preferences.getBoolean("tts_running", true);
    }

    public void startTTSService(boolean isReceivedNotification, String message) {
        Intent serviceIntent = new Intent(AltetiaApplication.getInstance().getAppContext(), ToolsLiteServices.class);
        // The extras are added only for notifications, so the service gets a message only in that
        // case.
        if (isReceivedNotification) {
            serviceIntent.putExtra("isReceivedNotification", isReceivedNotification);
            serviceIntent.putExtra("message", message);
        }
        ContextCompat.startForegroundService(AltetiaApplication.getInstance().getAppContext(), serviceIntent);
    }

    public void setTTSEnable(boolean enable) {
        // The work runs on a new thread. The service starts when TTS is enabled, and is stopped
        // when it is disabled only if voice call is not shown.
        new Thread(() -> {
            SharedPreferences.Editor editor = AltetiaApplication.getInstance().getAppContext().getSharedPreferences("TTS_Service", Context.MODE_PRIVATE).edit();
            editor.putBoolean("tts_running", enable);
            editor.apply();
            if (enable) {
                startTTSService(false, null);
            } else if (!Core.getInstance().getDataHolder().getTimeLineApiModel().getVoicecall().isShow()) {
                Intent serviceIntent = new Intent(AltetiaApplication.getInstance().getAppContext(), ToolsLiteServices.class);
                AltetiaApplication.getInstance().getAppContext().stopService(serviceIntent);
            }
        }).start();

    }



}
