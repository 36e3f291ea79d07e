package com.lorvevio.pushnotifications.services;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvevio.core.helper.Lo;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

/**
 * Scheduling task manager to ensure that push subscribing or unsubscribing is performed successfully.
 * This may fail due to potential connectivity problems.
 */

public class SubscribeTaskManager extends GcmTaskService {

    /**
     * Returns null when there are no extras or no "what" key; onRunTask then starts nothing.
     */
    private String extractWhat(Bundle bundle) {
        String result = null;
        if (bundle != null) {
            result = (String) bundle.get("what");
        }
        return result;
    }

    /**
     * Schedules new subscribe or unsubscribe push task
     *
     * @param context to be used
     * @param extra   "extraSubscribeTask" - is for subscribe task, "extraUnSubscribeTask" - is for unsubscribe task
     */
    public static void scheduleTask(Context context, String extra) {
        Bundle extras = new Bundle();
        extras.putString("what", extra);

        // A fixed tag with update-current makes each schedule replace a pending task, so only the
        // latest request stays queued. It runs within 0 to 1800 seconds (30 * 60), and only on a
        // connected network.
        OneoffTask nwTask = new OneoffTask.Builder()
                .setService(SubscribeTaskManager.class)
                .setTag("network")
                .setExtras(extras)
                .setExecutionWindow(0, 30 * 60)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setUpdateCurrent(true)
                .build();

        GcmNetworkManager.getInstance(context).schedule(nwTask);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String extra = extractWhat(taskParams.getExtras());
        // The tag must match the one set in scheduleTask.
        if (taskParams.getTag().equals("network")) {
            if (TextUtils.equals(extra, "extraSubscribeTask")) {
                SubscribeService.subscribeToPushes(this, false);
                Lo.g("SubscribeTaskManager EXTRA_SUBSCRIBE_TASK");
            } else if (TextUtils.equals(extra, "extraUnSubscribeTask")) {
                SubscribeService.unSubscribeFromPushes(this);
                Lo.g("SubscribeTaskManager EXTRA_UNSUBSCRIBE_TASK");
            }
        }
        Lo.g("SubscribeTaskManager onRunTask");
        // Always succeeds because the task only enqueues work. A service failure schedules a new
        // task instead of relying on rescheduling.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
