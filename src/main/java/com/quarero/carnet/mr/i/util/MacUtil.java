/*
 * Reads hardware identifiers by running cat on sysfs files as a child process: the wlan0 MAC
 * address, and an MMC card CID from mmc0 with mmc1 as fallback. Error output is merged into the
 * read stream, so a failed read arrives as text that each method checks before returning a value
 * or null.
 */
package com.quarero.carnet.mr.i.util;

import java.io.File;
import java.io.InputStream;

public class MacUtil {
	public static String strRead;
	public static final String[] cmmd = { "/system/bin/cat",
			"/sys/class/mmc_host/mmc0/mmc0:0001/cid" };
	public static final String[] cmmd1 = { "/system/bin/cat",
			"/sys/class/mmc_host/mmc1/mmc1:0001/cid" };
	public static final String[] cmmdmac = { "/system/bin/cat",
			"/sys/class/net/wlan0/address" };

	/**
	 * Static synchronized, so this method and getcid share the class lock and never run their
	 * child processes at the same time.
	 */
	public synchronized static String getMac() {

		StringBuffer res = new StringBuffer();
		try {

			ProcessBuilder cmd;
			cmd = new ProcessBuilder(cmmdmac);

			cmd.directory(new File("system/bin/"));
			// Merging stderr puts cat's failure text into res, where the length rule below judges
			// it like any other output.
			cmd.redirectErrorStream(true);
			Process process = cmd.start();
			InputStream result = process.getInputStream();
			byte[] buffer = new byte[1024];
			int count;

			while ((count = result.read(buffer)) != -1) {
				res.append(new String(buffer, 0, count));
			}
			if (result != null) {
				result.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strMac = res.toString().trim();
		// trim strips the trailing newline; a wlan0 address such as "aa:bb:cc:dd:ee:ff" is 17
		// characters, while longer output gives null.
		if (strMac.length() > 20) {
			return null;
		}
		return strMac;
	}

	public synchronized static String getcid() {

		StringBuffer res = new StringBuffer();
		try {

			ProcessBuilder cmd;
			cmd = new ProcessBuilder(cmmd);

			cmd.directory(new File("system/bin/"));
			cmd.redirectErrorStream(true);
			Process process = cmd.start();
			InputStream result = process.getInputStream();
			byte[] buffer = new byte[1024];
			int count;

			while ((count = result.read(buffer)) != -1) {
				res.append(new String(buffer, 0, count));
			}
			// 第一个存储设备读取失败时改读第二个
			if (res.toString().indexOf("No such file or") > 0
					|| res.toString().length() < 32) {
				// A CID read is accepted only when it has at least 32 characters and no
				// no-such-file text. Otherwise the first stream is closed, its process ended, and
				// the same read repeated on the mmc1 path into a fresh buffer.
				result.close();
				process.destroy();
				cmd = new ProcessBuilder(cmmd1);
				res = new StringBuffer();
				cmd.directory(new File("system/bin/"));
				cmd.redirectErrorStream(true);
				process = cmd.start();
				result = process.getInputStream();
				buffer = new byte[1024];

				while ((count = result.read(buffer)) != -1) {
					res.append(new String(buffer, 0, count));
				}
			}

			if (result != null) {
				result.close();
			}
			process.destroy();

			// Whichever read was kept must pass the same rule again; if it fails, the method falls
			// through to return null.
			if (res.toString().indexOf("No such file or") < 0
					&& res.toString().length() >= 32) {

				return res.toString().trim();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
