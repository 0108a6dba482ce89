/*
 * Each subclass gets a process-local exit hook. The receiver is registered with
 * LocalBroadcastManager when the activity is created and removed when it is destroyed, so one
 * intent sent anywhere in the app closes every open screen built on this class.
 */
package com.quarero.carnet.autolayout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Common superclass of the app's full-screen activities: each finishes on the local broadcast
 * "action_local_app_exit" (a refused forced upgrade).
 */
public class BaseActivity extends Activity {

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The matching unregister in onDestroy removes the manager's reference to this activity;
        // without it the finished activity would stay registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("action_local_app_exit"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        super.onDestroy();
    }
}
