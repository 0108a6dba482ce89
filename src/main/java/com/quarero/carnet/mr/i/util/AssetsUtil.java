package com.quarero.carnet.mr.i.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AssetsUtil {

	/**
	 * 复制assets目录下的文件
	 * 
	 * @param c
	 *            上下文
	 * @param srcDir
	 *            要复制的文件夹\或文件
	 * @param desDir
	 *            目的地
	 */
	public static void copyFilesFassets(Context c, String srcDir, String desDir) {
		try {

			// AssetManager.list returns names for a directory and an empty array for a plain file,
			// so a non-empty result means a directory and an empty asset directory is handled as a
			// file.
			String str[] = c.getAssets().list(srcDir);// 获取assets目录下的所有文件及目录名

			if (str.length > 0) {// 如果是目录

				File file = new File(desDir);
				file.mkdirs();// 如果文件夹不存在，则递归

				// Each entry is copied recursively with "/" joined paths; for srcDir "a" and entry
				// "b.txt" the target is desDir + "/b.txt".
				for (String string : str) {
					copyFilesFassets(c, srcDir + "/" + string, desDir + "/"
							+ string);
				}
				// A directory writes nothing itself, so the file copy below must not run for it.
				return;

			}

			// Any file already at desDir is overwritten; its parent folder must exist, which the
			// directory branch ensures for nested entries. Both streams close even when a read or
			// write fails.
			try (InputStream is = c.getAssets().open(srcDir);
					FileOutputStream fos = new FileOutputStream(new File(desDir))) {
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
																// buffer字节
					fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
				}
				fos.flush();// 刷新缓冲区
			}

		} catch (Exception e) {
			// Failures are only logged, so callers get no signal that the copy stopped.
			Log.e("wcs", String.valueOf(e.getMessage()));
			e.printStackTrace();

		}
	}

	/**
	 * 复制raw目录下的资源文件
	 * 
	 * @param c
	 *            上下文
	 * @param res
	 *            原始资源id
	 * @param desDir
	 *            目的地
	 */
	public static void copyFilesFassets(Context c, int res, String desDir) {
		try {
			try (InputStream is = c.getResources().openRawResource(res);
					FileOutputStream fos = new FileOutputStream(new File(desDir))) {
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
																// buffer字节
					fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
				}
				fos.flush();// 刷新缓冲区
			}

		} catch (Exception e) {
			Log.e("wcs", String.valueOf(e.getMessage()));
			e.printStackTrace();

		}
	}

	// 将文件名全保存在列表list中，返回此文件列表
	// @ Param Context context
	// @ Param boolean isShow
	// @ Param String path 文件夹名称
	// @ Param String lastStr 想要得到的文件后缀名,如".txt"
	public static ArrayList<File> getFileList(Context context, boolean isShow,
			String path, String lastStr) {
		ArrayList<File> list = new ArrayList<File>();
		try {
			String[] s = context.getResources().getAssets().list(path);
			// Only the asset name is lowercased, so lastStr must be lowercase to match; "*" keeps
			// every entry.
			for (int i = 0; i < s.length; i++) {
				// 加判断
				if (s[i].toLowerCase().endsWith(lastStr) || lastStr.equals("*")) {
					// The File holds only the bare name, not path, so it is relative and does not
					// point into the assets.
					File file = new File(s[i]);
					list.add(file);
					if (isShow) {
						System.out.println(s[i]);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	// 将文件名全保存在列表list中，返回此文件列表
	// @ Param Context context
	// @ Param boolean isShow
	// @ Param String path 文件夹名称
	// @ Param String lastStr 想要得到的文件后缀名,如".txt"
	public static String[] getFileStrings(Context context, boolean isShow,
			String path, String lastStr) {
		ArrayList<String> list = new ArrayList<>();
		try {
			String[] s = context.getResources().getAssets().list(path);
			for (int i = 0; i < s.length; i++) {
				// 加判断
				if (s[i].toLowerCase().endsWith(lastStr) || lastStr.equals("*")) {
					list.add(s[i]);
					if (isShow) {
						System.out.println(s[i]);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Gives an empty array, never null, when listing fails or nothing matches.
		return list.toArray(new String[0]);
	}

	public static String[] getSubArray() {
		String[] arr = { "D ", "A ", "B ", "C ", };
		// A length of 2 keeps the first two entries, so this returns {"D ", "A "} and prints "D ,A
		// ,".
		String[] newArray = Arrays.copyOf(arr, 2);
		for (int i = 0; i < newArray.length; i++) {
			System.out.print(newArray[i] + ",");

		}
		System.out.println("");
		return newArray;
	}
}
