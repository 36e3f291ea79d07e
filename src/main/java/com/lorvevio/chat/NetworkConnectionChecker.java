/*
 * Listens for the platform's connectivity-change broadcast and tells each registered listener
 * whether an active network is connected. The receiver is registered once, in the constructor,
 * against the application context. destroy clears the listeners and unregisters it, and the
 * registered flag makes each of these steps run at most once.
 */
package com.lorvevio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvevio.core.helper.Lo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkConnectionChecker {
    private String TAG = NetworkConnectionChecker.class.getCanonicalName();

    private final ConnectivityManager connectivityManager;
    private final ConnectivityReceiver receiver;
    private final Set<ConnectivityListener> listeners;
    private final Context context;
    private boolean registered;

    public NetworkConnectionChecker(Context context) {
        // Registering on the application context ties the receiver to the app's lifetime rather
        // than to the component that was passed in.
        this.context = context.getApplicationContext();
        this.listeners = new CopyOnWriteArraySet<>();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.receiver = new ConnectivityReceiver();

        this.registerReceiver(this.receiver);
    }

    private void registerReceiver(ConnectivityReceiver receiver) {
        if (!registered) {
            // The intent itself is ignored; onReceive queries the connectivity manager again
            // instead.
            context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            registered = true;
        }
    }

    private void unregisterReceiver(ConnectivityReceiver receiver) {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean hasListener(ConnectivityListener listener) {
        return listeners.contains(listener);
    }

    public void destroy() {
        Lo.g("NetworkConnectionChecker destroy");
        listeners.clear();
        // After destroy the checker stays unregistered, since only the constructor registers the
        // receiver.
        unregisterReceiver(receiver);
    }

    public void registerListener(ConnectivityListener listener) {
        Lo.g("register network listener");
        listeners.add(listener);
    }

    public void unregisterListener(ConnectivityListener listener) {
        Lo.g("unregister network listener");
        listeners.remove(listener);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed once per broadcast so that every listener sees the same value.
            boolean connected = isConnected();
            for (ConnectivityListener listener : listeners) {
                listener.connectivityChanged(connected);
            }
        }
    }

    public interface ConnectivityListener {
        void connectivityChanged(boolean connected);
    }
}
