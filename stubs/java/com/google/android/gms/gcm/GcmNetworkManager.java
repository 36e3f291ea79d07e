// Stand-in for Google Play services' GCM Network Manager (play-services-gcm, not served). Play services is a
// device service that is not on this host: scheduled tasks are not run.
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public void schedule(Task task) {
    }
}
