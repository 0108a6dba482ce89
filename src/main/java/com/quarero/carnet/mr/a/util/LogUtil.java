/*
 * Logging helpers: plain info logging, and exception logging that turns the stack trace into text,
 * logs it, and appends it to one fixed crash file on external storage when that storage is
 * mounted. Every call appends to the same file with no separator between entries.
 */
package com.quarero.carnet.mr.a.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Calendar;

public class LogUtil {
    /**
     * Private and never reassigned here, so the file-writing branch is the one taken.
     */
    private static Boolean MYLOG_SWITCH = true;

    /**
     * 记录普通事件
     *
     * @param tag
     * @param text
     */
    public static void i(String tag, String text) {
        // A null text throws NullPointerException here.
        Log.i(tag, text.toString());
    }

    /**
     * LOG事件
     *
     * @param e
     */
    public static void LogException(Exception e) {
        Log.e("wcw", "LogException 1");
        if (MYLOG_SWITCH.booleanValue()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String s = sw.toString();
            Log.e("wcw", s);
            writeException(s);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Errors while writing are logged and swallowed, so a crash report can be lost silently.
     */
    public static void writeException(String theError) {

        try {
            Log.e("wcw", "writeException begin");
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                File sd = Environment.getExternalStorageDirectory();

                Calendar calendar = Calendar.getInstance();
                calendar.get(Calendar.YEAR);
                calendar.get(Calendar.MONTH);
                calendar.get(Calendar.DATE);
                calendar.get(Calendar.DAY_OF_WEEK);
                calendar.get(Calendar.HOUR_OF_DAY);
                calendar.get(Calendar.MINUTE);
                calendar.get(Calendar.SECOND);

                String tmFileName = sd.getCanonicalPath() + "/carnet/crash/";
                File tm = new File(tmFileName);
                if (!tm.exists()) tm.mkdirs();
                String path = sd.getCanonicalPath() + "/carnet/crash/" + "1.txt";
                Log.e("wcw", "writeException path=" + path);
                Log.e("wcw", "writeException content=" + theError);
                File f = new File(path);
                // Mode "rw" creates the file when missing, and seeking to its length makes the
                // write an append.
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                raf.seek(f.length());

                Log.e("wcw", "writeException content" + theError.toString());
                // Encoded with the platform default charset.
                byte[] bContent = theError.getBytes();
                raf.write(bContent);
                raf.close();
            }
        } catch (Exception ex) {
            Log.e("wcw", "writeException1 " + ex.toString());
            ex.printStackTrace();
        }
        Log.e("wcw", "writeException end");
    }
}
