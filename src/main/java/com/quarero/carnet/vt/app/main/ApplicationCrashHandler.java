/*
 * After init, replaces the process-wide default uncaught-exception handler and keeps the previous
 * one. On an uncaught throwable, it writes the stack trace to a timestamped text file under the
 * app's crash folder when external storage is mounted, waits three seconds, then kills the
 * process. The previous handler is used only when handleException reports false, which happens
 * only for a null throwable.
 */
package com.quarero.carnet.vt.app.main;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.quarero.carnet.common.config.BaseConfig;
import com.quarero.carnet.common.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ApplicationCrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private static final String TAG = "ApplicationCrashHandler";

    public void init(Context context) {
        this.context = context;
        // Must be captured before the replacement, otherwise the fallback would point at this
        // handler itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final boolean res = handleException(throwable);
        LogUtil.e("uncaughtException -- " + " res = " + res + " defalutHandler = " + defaultHandler);
        if (!res && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            try {
                // The three-second pause runs on the crashing thread before the process is killed;
                // System.exit is a second exit path after killProcess.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogUtil.e("error : " + e);
            }
            throwable.printStackTrace();
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    private boolean handleException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        final String error = Log.getStackTraceString(throwable);
        LogUtil.e("handleException----- error : " + error);
        // Logging and saving happen for every non-null throwable, and the result is true even if
        // the file could not be written.
        saveCrashLog(error);
        return true;
    }

    private String saveCrashLog(final String log) {
        boolean sdcardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);   // 判断sd卡是否存在
        String path = null;
        // Without mounted external storage, nothing is written and null is returned.
        if (sdcardExist) {
            File dir = new File(BaseConfig.CARNET_SD_FOLDER
                    + "crash" + File.separator);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                // The file name follows the pattern yyyy-MM-dd-HH-mm-ss plus .txt; two crashes in
                // the same second share a name, and the later one overwrites the earlier.
                path = dir.toString()
                        + File.separator
                        + formatTimestamp(System.currentTimeMillis())
                        + ".txt";
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    fos.write(log.getBytes());
                    fos.flush();
                } finally {
                    // Closed in finally, so a failed write still releases the stream; any error is
                    // only printed.
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    private String formatTimestamp(long ms) {
        // Sets the process-wide default time zone as a side effect, so later default-zone
        // formatting anywhere in the process also uses Asia/Shanghai.
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(ms);
        return dateFormat.format(date);
    }
}
