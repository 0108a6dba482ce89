package com.quarero.carnet.vt;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Int values in the default SharedPreferences; a missing key reads as 0.
 */
public class PreferencesUtils {

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }
}
