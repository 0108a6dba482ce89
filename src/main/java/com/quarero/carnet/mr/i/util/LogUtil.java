/*
 * Logs exceptions and, while debugMode is on, appends their stack traces to a crash text file on
 * external storage. LogException renders the trace into a string through a StringWriter, logs it,
 * then hands it to writeException. writeException opens the file, seeks to its end and writes the
 * bytes, so repeated calls pile up in one file.
 */
package com.quarero.carnet.mr.i.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Log工具类
 */

public class LogUtil {

	/**
	 * Starts true and is not changed anywhere in this class, so LogException always takes the
	 * file-writing branch.
	 */
	private static Boolean debugMode = true;

	public static void i(String Tag, String value) {
		Log.i(Tag, value.toString());
	}

	public static void LogException(Exception ex){
		Log.e("wcw","LogException 1");
		if (debugMode) {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			String err = writer.toString();
			Log.e("wcw",err);

			writeException(err);
		} else {
			ex.printStackTrace();
		}
	}

	public static void writeException(String ex){
		try {
			Log.e("wcw","writeException begin");

			// Without mounted external storage nothing is written; only the begin and end log
			// lines appear.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdcardDir = Environment.getExternalStorageDirectory();
				Calendar c = Calendar.getInstance();
				int Year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1;
				int day = c.get(Calendar.DATE);// 日
				int week = c.get(Calendar.DAY_OF_WEEK);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int second = c.get(Calendar.SECOND);
				String sdTxtPath = sdcardDir.getCanonicalPath()+"/carnet/crash/" ;
				File file = new File(sdTxtPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = sdcardDir.getCanonicalPath()+"/carnet/crash/"+"1"+".txt";
				Log.e("wcw","writeException path=" +path);
				Log.e("wcw","writeException content=" +ex);

				File fileName = new File(path);
				// Mode rw creates the file when it is absent, and seeking to its current length
				// turns the write into an append instead of an overwrite.
				RandomAccessFile mm = new RandomAccessFile(fileName, "rw");
				long fileLength = fileName.length();
				mm.seek(fileLength);
				Log.e("wcw","writeException content" +ex.toString());
				mm.write(ex.getBytes());
				mm.close();
			}
		} catch (Exception e) {
			Log.e("wcw","writeException1 "+e.toString());
			e.printStackTrace();
		}
		Log.e("wcw","writeException end");
	}
}
