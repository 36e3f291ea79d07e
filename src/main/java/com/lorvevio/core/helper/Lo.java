package com.lorvevio.core.helper;

import android.util.Log;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.core.LogLevel;

/**
 * The SDK's debug log; silent unless the settings' log level is DEBUG.
 */
public final class Lo {

    private static final String TAG = "Lorvevio";

    private Lo() {
    }

    public static void g(Object msg) {
        // The level is read on every call, so a settings change applies at once.
        if (LogLevel.DEBUG == LorvevioSettings.getInstance().getLogLevel()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
