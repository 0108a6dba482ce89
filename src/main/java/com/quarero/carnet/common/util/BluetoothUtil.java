/*
 * Reports whether a Bluetooth link is up, in two ways. isConnect asks the default adapter about
 * the A2DP, headset and health profiles. isConnectByZH reads the integer system setting
 * "bt_current_state" instead.
 */
package com.quarero.carnet.common.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.provider.Settings;

public class BluetoothUtil {
    public static boolean isConnect() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            int a2dp = bluetoothAdapter.getProfileConnectionState(
                    BluetoothProfile.A2DP
            );// 蓝牙音频传输设备
            int headset = bluetoothAdapter.getProfileConnectionState(
                    BluetoothProfile.HEADSET
            );// 蓝牙头戴式耳机，支持语音输入输出
            int health = bluetoothAdapter.getProfileConnectionState(
                    BluetoothProfile.HEALTH
            );// 蓝牙穿戴式设备
            // Only whether flag changed matters: any single connected profile gives true. A
            // missing or disabled adapter gives false without any profile query.
            int flag = -1;
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                flag = a2dp;
            } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                flag = headset;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                flag = health;
            }

            return flag != -1;
        }

        return false;
    }

    public static boolean isConnectByZH(Context context){
        // A missing setting defaults to 0 and so reads as not connected; only the value 3 counts.
        return Settings.System.getInt(context.getContentResolver(), "bt_current_state", 0) == 3;
    }
}
