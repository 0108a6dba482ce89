/*
 * Shows text through one shared Toast and cancels it after a caller-chosen number of milliseconds,
 * using a static Handler to time the cancel.
 */
package com.quarero.carnet.mr.a.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Evaluates to 2000 ms.
     */
    public static final int LENGTH_SHORT = 3000*2/3;
    public static final int LENGTH_LONG = 3000;
    private static Toast mToast;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first touches
     * ToastUtil.
     */
    private static Handler mHandler = new Handler();
    private static Runnable cancelToastTask = new Runnable() {

        @Override
        public void run() {
            mToast.cancel();
        }
    };

    public static void showToast(Context context, String text, final int duration) {
        if (text == null) {
            return;
        }
        // Dropping the pending cancel lets each call restart the timer, e.g. a 3000 ms toast at
        // time 0 followed by a 2000 ms one at 1000 is hidden at 3000.
        mHandler.removeCallbacks(cancelToastTask);
        if (mToast != null) {
            mToast.setText(text);
        } else {
            // The first caller's context is kept for all later toasts; the system length is only a
            // base, since the posted cancel decides when it hides.
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        mHandler.postDelayed(cancelToastTask, duration);
        mToast.show();
    }

    public static void showToast(Context context, int resId, final int duration) {
        showToast(context, context.getResources().getString(resId), duration);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getString(resId), LENGTH_SHORT);
    }
}
