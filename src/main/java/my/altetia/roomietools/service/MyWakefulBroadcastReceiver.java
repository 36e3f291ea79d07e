/*
 * Restarts the alarm clock through ToolsUtils.startAlarmClock on any broadcast received, but only
 * when a non-empty session string is stored in the private quickSettings preferences.
 */
package my.altetia.roomietools.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.utils.ToolsUtils;

public class MyWakefulBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String session = AltetiaApplication.getInstance().getAppContext().getSharedPreferences("quickSettings",Context.MODE_PRIVATE)
                .getString("session","");
        if (!session.equals("")){
            ToolsUtils.startAlarmClock();
        }
    }
}
