package com.quarero.carnet.mr.a.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** Creates the directory and its parents when missing. */
    public static void createDirFile(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Deletes a single file; false when it was not there or could not be deleted. */
    public static boolean delFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /** Deletes everything inside the directory, keeping the directory itself. */
    public static void delAllFile(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                delAllFile(child.getAbsolutePath());
            }
            child.delete();
        }
    }

    /**
     * Copies a readable file to dest, creating dest's folder; an existing dest is only replaced
     * when rewrite is true.
     */
    public static boolean copyfile(File src, File dest, boolean rewrite) {
        if (src == null || !src.isFile() || !src.canRead()) {
            return false;
        }
        if (dest.exists() && !rewrite) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
