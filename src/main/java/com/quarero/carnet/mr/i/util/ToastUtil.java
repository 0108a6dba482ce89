/*
 * Shows messages through one shared Toast and hides it after a chosen number of milliseconds by
 * posting a cancel runnable. Each call withdraws the pending cancel, replaces the text and reposts
 * the cancel, so rapid calls update one toast instead of stacking several.
 */
package com.quarero.carnet.mr.i.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

    public static final int LENGTH_SHORT = 2000;
    public static final int LENGTH_LONG = 3000;

    private static Toast toast;

    /**
     * A Handler built with no argument binds to the Looper of the thread that creates it, here the
     * thread that first loads this class.
     */
    private static Handler handler = new Handler();

    private static Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            toast.cancel();
        }
    };

    /*
     * 显示Toast信息
     */
    public static void showToast(Context context, String message, int duration) {
        if (message == null) {
            return;
        }
        // Dropping the earlier cancel stops it from hiding the new text early. A 3000 ms toast
        // followed 1000 ms later by a 2000 ms one stays up until 2000 ms after the second call.
        handler.removeCallbacks(hideRunnable);
        if (toast != null) {
            toast.setText(message);
        } else {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }
        // Past LENGTH_SHORT the Toast's own length is long, so hideRunnable can cancel it after
        // duration milliseconds, such as 3000 for LENGTH_LONG.
        toast.setDuration(duration > LENGTH_SHORT ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        handler.postDelayed(hideRunnable, duration);
        toast.show();
    }

    /*
     * 参数:字符串资源id
     */
    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getResources().getString(resId), duration);
    }

    /*
     * 默认显示长度为短
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getString(resId), LENGTH_SHORT);
    }

}
