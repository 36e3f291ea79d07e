// Stand-in for Google Play services' GCM Network Manager task (play-services-gcm, not served).
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final Bundle extras;
    final int requiredNetwork;
    final boolean updateCurrent;

    Task(String serviceName, String tag, Bundle extras, int requiredNetwork, boolean updateCurrent) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.extras = extras;
        this.requiredNetwork = requiredNetwork;
        this.updateCurrent = updateCurrent;
    }
}
