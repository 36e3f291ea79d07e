package com.lorvevio.core.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class Utils {

    private static final String PREFERENCES = "com.lorvevio.device";
    private static final String DEVICE_ID = "device_id";

    /**
     * The device's Android ID; where the platform gives none, a random id kept in the app's
     * preferences, so the same device keeps the same id.
     */
    public static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ID falls back to the stored random id.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        // This id is lost when the app's data is cleared, and a new one follows.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            // It is made only once. apply writes in the background, so the value is returned
            // without waiting.
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
