/*
 * Runs a foreground service that reads incoming notification text aloud with the platform speech
 * engine. onCreate starts a background HandlerThread and a TextToSpeech engine. onStartCommand
 * posts the ongoing notification, then passes any text flagged isReceivedNotification to
 * ServiceHandler, which speaks it three seconds later if internal chat and speech are both
 * enabled. The notification's close button broadcasts to SwitchButtonListener, which stops the
 * service; onDestroy then releases the engine and the thread. The static running flag is set in
 * onCreate and cleared in onDestroy.
 */
package my.altetia.roomietools.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;

public class ToolsLiteServices extends Service {

    /**
     * Must match the id of the channel built in createNotificationChannel, because the
     * notification in onStartCommand is posted on this channel.
     */
    public static final String CHANNEL_ID = "ToolsLiteTTSServiceChannel";
    private ServiceHandler serviceHandler;
    private TextToSpeech tts;
    private Looper serviceLooper;
    /**
     * Set true in onCreate and false in onDestroy; it is static and unsynchronized, so it only
     * reflects the latest lifecycle call in this process.
     */
    public static boolean toolsLiteServiceRunning;

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        // The init listener runs after the constructor has assigned tts, which is why it can read
        // the field; the language is set to UK English only when the engine reports SUCCESS.
        tts=new TextToSpeech(this, status -> {
            if(status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    tts.setLanguage(Locale.UK);
                }
            }
        });

        toolsLiteServiceRunning = true;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // KEY holds the text that onStartCommand put in the bundle; it is null if the start
            // intent had no message extra.
            String textToSpeech = msg.getData().getString("KEY");

            // Both the internal-chat setting and the app's speech toggle must be on; otherwise the
            // text is dropped without any feedback.
            if (Core.getInstance().getDataHolder().getTimeLineApiModel().getInternalchat().isShow()
                    && AltetiaApplication.getInstance().getTTS().isTTSEnable()) {
                // The 3000 ms delay runs on this handler's background looper. QUEUE_ADD queues the
                // text behind earlier speech instead of cutting it off.
                postDelayed(() -> {
                    if (tts.speak(textToSpeech, TextToSpeech.QUEUE_ADD, null,null) == TextToSpeech.ERROR) {
                        Toast.makeText(getApplicationContext(), "Error reading notification!: " + textToSpeech, Toast.LENGTH_SHORT).show();
                    }
                }, 3000);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26 (O), so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_reader_layout);
        // The close button in the custom layout broadcasts to SwitchButtonListener, which stops
        // this service.
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this,
                0, new Intent(this, SwitchButtonListener.class), 0);
        notificationLayout.setOnClickPendingIntent(R.id.close, pendingIntentClose);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setContentIntent(pendingIntent)
                .build();
        // This runs on every start command with the same id 1, so the single ongoing notification
        // is replaced rather than stacked.
        startForeground(1, notification);

        // With START_STICKY the system may restart the service with a null intent; in that case
        // only the notification is shown.
        if (intent != null) {
            boolean isReceivedNotification = intent.getBooleanExtra("isReceivedNotification", false);
            String message = intent.getStringExtra("message");

            if (isReceivedNotification) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("KEY", message);
                msg.setData(bundle);
                msg.arg1 = startId;
                serviceHandler.sendMessage(msg);

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // stop then shutdown frees the speech engine; quitting the looper ends the service's
        // thread and drops any message still delayed on the handler.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        serviceLooper.quit();
        toolsLiteServiceRunning = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        // IMPORTANCE_LOW shows the ongoing notification without sound.
        NotificationChannel chnlGeneric = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel again with an existing id doesn't duplicate it, so running this on
        // every start command is fine.
        manager.createNotificationChannel(chnlGeneric);

    }

    /**
     * Static nested, so it can be created without a service instance. It receives the close-button
     * broadcast and stops the service, which leads to onDestroy.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, ToolsLiteServices.class));
        }
    }

}
