/*
 * Routes debug, info, warning and error messages to android.util.Log under the fixed tag "carnet".
 * Empty messages are dropped, and all of them are dropped while isOpenLog is false. Separately,
 * WriteLog appends raw lines to a per-day text file in a logs folder under
 * BaseConfig.CARNET_SD_FOLDER. d, i, w and e only pick a level constant for printLog's switch.
 */
package com.quarero.carnet.common.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.carnet.common.config.BaseConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static String tagPrefix = "CarNet_";
    /**
     * Public and mutable; turning it off silences d, i, w and e but not WriteLog.
     */
    public static boolean isOpenLog = true;
    private static final int debugLevel = 0;
    private static final int infoLevel = 1;
    private static final int warnLevel = 2;
    private static final int errorLevel = 3;

    private static StackTraceElement getCallerElement() {
        Thread currentThread = Thread.currentThread();
        StackTraceElement[] stackTraces = currentThread.getStackTrace();
        // Takes a fixed depth in the current thread's stack, so the frame returned depends on how
        // many frames sit between the original caller and this method; adding a wrapper layer
        // shifts it.
        return stackTraces[4];
    }

    private static String formatCallerInfo(StackTraceElement element) {
        // Format Line No.
        String className = element.getClassName();
        // Keeps the text after the last dot: "a.b.Foo" gives "Foo", and a name with no dot is kept
        // whole.
        className = className.substring(className.lastIndexOf(".") + 1);// simple class name
        String methodName = element.getMethodName();
        // With the default prefix this yields e.g. "CarNet_:Foo.bar(Line:42)".
        String callInfo = String.format("%s.%s(Line:%d)", className, methodName, element.getLineNumber());

        if (!TextUtils.isEmpty(tagPrefix)) {
            callInfo = tagPrefix + ":" + callInfo;
        }
        return callInfo;
    }

    public static void d(String msg) {
        printLog(debugLevel, msg);
    }

    public static void i(String msg) {
        printLog(infoLevel, msg);
    }

    public static void w(String msg) {
        printLog(warnLevel, msg);
    }

    public static void e(String msg) {
        printLog(errorLevel, msg);
    }

    private static void printLog(int level, String msg) {
        getCallerElement();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (!isOpenLog) {
            return;
        }

        String tag = "carnet";
        // A level outside the four constants matches no case and logs nothing.
        switch (level) {
            case debugLevel:
                Log.d(tag, msg);
                break;
            case infoLevel:
                Log.i(tag, msg);
                break;
            case warnLevel:
                Log.w(tag, msg);
                break;
            case errorLevel:
                Log.e(tag, msg);
                break;
        }
    }

    /**
     * Runs only when external storage is mounted and writable. Each call opens that day's
     * yyyy_MM_dd.txt file in append mode, adds the line with CRLF in the default charset, and
     * closes the file. Failures are only printed.
     */
    public static void WriteLog(String strLog) {
        String externalStorage = getExternalStoragePath();

        if (externalStorage != null) {
            String folder = BaseConfig.CARNET_SD_FOLDER + "/logs/";
            String strDate = new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt";
            String filePath = folder + strDate;

            try {
                ensureLogFile(filePath);
                FileOutputStream fos = new FileOutputStream(filePath, true);
                try {
                    fos.write((strLog + "\r\n").getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private static void ensureLogFile(String path) throws IOException {
        File file = new File(path);
        if(!file.exists()) {
            // Parent folders come from the text before the last "/". ensureDirectory's result is
            // ignored, so a failed mkdirs surfaces as an IOException from createNewFile, which
            // WriteLog catches.
            ensureDirectory(path.substring(0, path.lastIndexOf("/")));
            file.createNewFile();
        }
    }

    static boolean ensureDirectory(String path) {
        File file = new File(path);
        if(!file.exists()) {
            if(file.mkdirs()) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Null unless storage is mounted and its root is writable; WriteLog uses the result only as
     * that check.
     */
    public static String getExternalStoragePath() {
        String filePath = null;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.getExternalStorageDirectory().canWrite()) {
            filePath = Environment.getExternalStorageDirectory().getPath();
        }

        return filePath;
    }
}
