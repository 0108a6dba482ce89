/*
 * Replaces the process-wide default uncaught-exception handler. Any throwable that reaches it has
 * its stack trace logged and written to a timestamped text file under carnet/crash on external
 * storage; the process then waits three seconds and kills itself. The handler found at init is
 * kept and called only when handleException returns false, which happens just for a null
 * throwable.
 */
package com.quarero.carnet.vt;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * @ClassName ApplicationCrashHandler
 * @Description 异常错误处理，app闪退的log记录
 */
public class  ApplicationCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String logTag = "ApplicationCrashHandler";

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public void init(Context context) {
        this.context = context;
        // The earlier handler has to be read before this one is installed; otherwise the reference
        // to it would be lost.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        boolean res = handleException(e);
        Log.e("carnet", "uncaughtException --  res = " + res + " defalutHandler = " + defaultHandler);
        if (!res && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            try {
                // On this path the earlier handler is never called; the process sleeps, prints the
                // trace and ends itself, and System.exit runs only if killProcess returns.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                Log.e("carnet" ,"error : " + e1);
            }
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        String error = Log.getStackTraceString(ex);
        Log.e("carnet" ,"handleException----- error : " + error);
        saveCrashLog(error);
        return true;
    }

    private String saveCrashLog(String log) {
        String path = null;
        // When external storage is not mounted, nothing is saved and null is returned; a failed
        // write only prints its exception and still returns the path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            File file = new File(sdcardDir.getAbsolutePath() + "/carnet/crash" + File.separator);
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                // The name comes from formatTime at one-second resolution, so two crashes in the
                // same second share a path and the later write truncates the earlier file.
                path = file.toString() + File.separator + formatTime(System.currentTimeMillis()) + ".txt";
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    fos.write(log.getBytes());
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    private String formatTime(long timeStamp) {
        // Sets the process-wide default time zone as a side effect, so every later default-zone
        // date formatting in the app uses Asia/Shanghai, not only this file name.
        System.setProperty("user.timezone","Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return format.format(new Date(timeStamp));
    }
}
