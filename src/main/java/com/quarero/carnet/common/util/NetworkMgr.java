/*
 * Tracks whether the device is on Wi-Fi, on mobile data or on neither, and tells registered
 * observers when that changes. init builds the single instance, computes the first status and
 * registers a CONNECTIVITY_ACTION receiver on the given context. getInstance returns null until
 * then, and calling init again replaces the instance without unregistering the old receiver. The
 * receiver recomputes the status on each broadcast and notifies observers only when it differs;
 * stop clears observers and unregisters.
 */
package com.quarero.carnet.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import java.util.ArrayList;
import java.util.List;

public class NetworkMgr {
    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_3G_4G = 0;
    public static final int NETWORK_WIFI = 1;
    private static NetworkMgr instance;
    private BroadcastReceiver networkReceiver;
    private ConnectivityManager connectivityManager;
    /**
     * Last status seen; written only by the receiver and read by getNetworkStatus without locking.
     */
    private int networkStatus = NETWORK_NONE;
    private List<INetworkObserver> observers;
    private Context context;

    private NetworkMgr(Context context) {
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkStatus = updateStatus();
        this.context = context;
        observers = new ArrayList<>();
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    int status = updateStatus();
                    // Repeated broadcasts with the same result are ignored; a switch from Wi-Fi to
                    // mobile still notifies, and observers see onConnected again.
                    if (networkStatus != status) {
                        networkStatus = status;
                        notifyObservers(networkStatus);
                    }
                }

            }
        };
        context.registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void init(Context context) {
        instance = new NetworkMgr(context);
    }

    public static NetworkMgr getInstance() {
        return instance;
    }

    /**
     * Only a CONNECTED Wi-Fi or mobile network counts; connecting states and other transport types
     * return NETWORK_NONE. The result is returned, not stored.
     */
    public int updateStatus() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            State state = info.getState();
            if (state == State.CONNECTED
                    && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (state == State.CONNECTED
                    && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_3G_4G;
            }
        }
        return NETWORK_NONE;
    }

    /**
     * Null and already registered observers are ignored; a new observer is called at once with the
     * current status while the lock is held.
     */
    public synchronized void addObserver(INetworkObserver observer) {
        if (!observers.contains(observer) && observer != null) {
            observers.add(observer);
            observer.update(networkStatus);
        }
    }

    public synchronized void deleteObserver(INetworkObserver observer) {
        observers.remove(observer);
    }

    /**
     * Nulling context makes a second stop skip unregistering; getInstance still returns this
     * stopped instance.
     */
    public synchronized void stop() {
        observers.clear();
        if (context != null) {
            context.unregisterReceiver(networkReceiver);
            context = null;
        }
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    /**
     * Each distinct observer is called once per change even if listed twice; after every call the
     * scan restarts and checks entries against the copy of those already notified.
     */
    private synchronized void notifyObservers(int status) {
        List<INetworkObserver> observersCopy = new ArrayList<INetworkObserver>();
        for (int i = 0; i < observers.size(); i++) {
            INetworkObserver observer = observers.get(i);
            if (!observersCopy.contains(observer)) {
                observersCopy.add(observer);
                observer.update(status);
                i = 0;
            }
        }

    }

    /**
     * The default update maps NETWORK_NONE to onDesconnected and both connected types to
     * onConnected, so telling Wi-Fi from mobile requires overriding update; other values do
     * nothing.
     */
    public static abstract class INetworkObserver {
        public void update(int status) {
            switch (status) {
                case NETWORK_NONE:
                    onDesconnected();
                    break;
                case NETWORK_3G_4G:
                case NETWORK_WIFI:
                    onConnected();
                    break;
            }
        }

        public void onConnected() {
        }

        public void onDesconnected() {
        }

    }
}
