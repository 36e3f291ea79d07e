// Stand-in for Google Play services' GCM Network Manager task (play-services-gcm, not served).
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
}
