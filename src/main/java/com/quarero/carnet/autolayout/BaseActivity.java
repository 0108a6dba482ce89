package com.quarero.carnet.autolayout;

import android.app.Activity;

/**
 * Common superclass of the app's full-screen activities.
 */
public class BaseActivity extends Activity {
}
