/*
 * Copies bundled assets, recursively for directories, or a raw resource to file paths, and lists
 * asset names that end in a suffix. Failures are caught and logged, never thrown, so callers get
 * no signal that a copy failed and may be left with partial output.
 */
package com.quarero.carnet.mr.a.util;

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
     * 将assets下的文件拷贝出来
     * @param context  上下文
     * @param oldPath assets下的文件或目录名
     * @param newPath 文件生成的目标路径
     */
    public static void copyFilesFassets(Context context, String oldPath, String newPath) {
        try {
            // A plain file lists zero names; an empty asset directory also lists zero, so it falls
            // into the file branch, where open fails and the error is only logged.
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    // Child paths mirror the tree, e.g. oldPath "fonts" with entry "a.ttf" copies
                    // to newPath + "/a.ttf".
                    copyFilesFassets(context,oldPath + "/" + fileName,newPath+"/"+fileName);
                }
            } else {//如果是文件
                // An existing file at newPath is overwritten. Both streams close even when a read
                // or write fails.
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount=0;
                    while((byteCount=is.read(buffer))!=-1) {//循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.flush();//刷新缓冲区
                }
            }
        } catch (Exception e) {
            Log.e("wcs", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 将raw资源拷贝出来
     * @param context  上下文
     * @param id raw资源id
     * @param newPath 文件生成的目标路径
     */
    public static void copyFilesFassets(Context context, int id, String newPath) {
        // The parent directory of newPath must already exist, or opening the output throws and the
        // copy is only logged.
        try {
            try (InputStream is = context.getResources().openRawResource(id);
                 FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                byte[] buffer = new byte[1024];
                int byteCount=0;
                while((byteCount=is.read(buffer))!=-1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
            }
        } catch (Exception e) {
            Log.e("wcs", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    
    /**
     * 获取Assets目录下以指定后缀结尾的文件（"*" 表示全部）
     * @param context
     * @param isShow 是否打印文件名
     * @param dir
     * @param suffix
     * @return
     */
    public static ArrayList<File> getFileList(Context context, boolean isShow,String dir, String suffix) {
        // Each File holds only the bare asset name, relative to the working directory, not a path
        // under dir or on disk.
        ArrayList<File> fileList = new ArrayList<File>();
        try {
            String[] fileNames = context.getResources().getAssets().list(dir);
            for (int i = 0; i < fileNames.length; i++) {
                // The name is lowercased but the suffix is not, so a suffix like ".PNG" never
                // matches; "*" accepts every name.
                if (fileNames[i].toLowerCase().endsWith(suffix) == true||suffix.equals("*")) {
                    fileList.add(new File(fileNames[i]));
                    if (isShow) 
                    {
                        System.out.println(fileNames[i]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileList;
    }
    
    /**
     * 获取Assets目录下以指定后缀结尾的文件名（"*" 表示全部）
     * @param context
     * @param isShow 是否打印文件名
     * @param dir
     * @param suffix
     * @return
     */
    public static String[] getFileStrings(Context context, boolean isShow,
    		String dir, String suffix) {

    	// On an IOException the names collected so far, usually none, are still returned.
    	ArrayList<String> result = new ArrayList<String>();
        try {
            String[] fileNames = context.getResources().getAssets().list(dir);
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].toLowerCase().endsWith(suffix) == true||suffix.equals("*")) {
                    result.add(fileNames[i]);
                    if (isShow) 
                    {
                        System.out.println(fileNames[i]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result.toArray(new String[0]);
    }
    
    /**
     * Arrays.copyOf truncates to the first two entries, so this prints "D ,A ," and returns {"D ",
     * "A "}.
     */
    public static String[] getSubArray() {
        
    	String[] src = { "D ", "A ", "B ", "C " };// 原数组
        String[] desc = Arrays.copyOf(src, 2);// 定义desc数组
        for (int i = 0; i < desc.length; i++) {
            System.out.print(desc[i] + ",");
        }
        System.out.println("");
        return desc;
    }
}
