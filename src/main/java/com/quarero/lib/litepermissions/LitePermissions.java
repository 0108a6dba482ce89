package com.quarero.lib.litepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for the missing ones and sorts the answers.
 */
public class LitePermissions {

    public interface PermissionCallbacks {
        /**
         * @param permissions the permissions that were denied (empty when all were granted)
         * @param blocked     true when one of them was denied with "don't ask again"
         */
        void onPermissionCallback(int requestCode, List<String> permissions, boolean blocked);
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones with
     * requestCode, and the answer arrives in the activity's onRequestPermissionsResult.
     */
    public static boolean hasPermissions(Activity activity, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Hands the result of a permission request on to callbacks. The second argument, a fragment
     * host, is not used: the activity answers for itself.
     */
    public static void processResult(Activity activity, Object fragment, int requestCode, String[] permissions,
                                     int[] grantResults, PermissionCallbacks callbacks) {
        List<String> denied = new ArrayList<>();
        boolean blocked = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    blocked = true;
                }
            }
        }
        callbacks.onPermissionCallback(requestCode, denied, blocked);
    }
}
