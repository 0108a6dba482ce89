/*
 * Helper routines for transferred files. mediaPath resolves, and creates if needed, the
 * "carnet/transfer/" directory on external storage; buildLocalPath and deviceSpace both depend on
 * that result. The remaining helpers open a file in a viewer through an intent, delete a file, and
 * format timestamps and byte counts for display.
 */
package com.quarero.carnet.vt.app.main.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

    private static final String transferDirPath = "carnet/transfer/";

    /**
     * Uses medium-length date and time in the default locale captured when the class loads.
     */
    private final static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * The normal result ends with "/", which buildLocalPath relies on when it appends a file name
     * directly. If the directory is missing and mkdirs fails, the result comes from
     * findExtMediaPath instead.
     */
    public static String mediaPath() {
        String extMediaDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + transferDirPath;
        File mediaFile = new File(extMediaDirPath);
        String mediaPath = extMediaDirPath;
        if (!mediaFile.exists() && !mediaFile.mkdirs()){
            // 目录不可用时改用外部存储路径
            mediaPath = findExtMediaPath();
        }

        return mediaPath;
    }

    /**
     * outParams must have exactly two slots: [0] receives free bytes and [1] total bytes of the
     * partition holding the media directory. Returns false for a wrong array, for a null or empty
     * directory path, or when the space query throws SecurityException.
     */
    public static boolean deviceSpace(long[] outParams){
        String mainDirPath = mediaPath();
        if (outParams != null && outParams.length == 2
                && !TextUtils.isEmpty(mainDirPath))
        {
            try {
                File mainDir = new File(mainDirPath);
                outParams[0] = mainDir.getFreeSpace();
                outParams[1] = mainDir.getTotalSpace();
            }catch (SecurityException e){
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    public static String findExtMediaPath(){

        return null;
    }

    public static String buildLocalPath(String url) {
        String localPath = mediaPath();
        File outFile;
        String name = FilenameUtils.getBaseName(url);
        String extension = FilenameUtils.getExtension(url);

        outFile = new File(localPath + name + "." + extension);
        if (outFile.exists()) {
            name = name + "_" + System.currentTimeMillis();
            localPath = localPath + name + "." + extension;
        }else{
            localPath = outFile.getAbsolutePath();
        }

        return localPath;
    }

    public static boolean open(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else{
                uri = Uri.fromFile(file);
            }
            // The MIME type is looked up from the lowercased extension and is null for an unknown
            // extension. FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to start the viewer.
            // The method returns false when the file is absent or startActivity throws, for
            // instance when no app handles the type.
            String extension = FilenameUtils.getExtension(path).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            }catch (Exception ex){
                ex.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only if File.delete actually removed the file or empty directory.
     */
    public static boolean delete(String path){
        File file = new File(path);
        return file.delete();
    }

    /**
     * time is milliseconds since the epoch, formatted in the default time zone.
     */
    public static String getFormatDate(long time){
        return dateTimeFormat.format(new Date(time));
    }

    public static String getFormatSize(long size){
        // For example, 1536 bytes gives "1.50K" and 2,621,440 bytes gives "2.50M". Anything under
        // 1024, including negatives, gives "0K".
        double kiloByte = size / 1024.0;
        if(kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024;
        if(megaByte < 1) {
            // The double is converted through Double.toString, then rounded half-up to two places.
            // For example, 2047 bytes is 1.9990234375K, which gives "2.00K".
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "K";
        }

        double gigaByte = megaByte / 1024;
        if(gigaByte < 1) {
            BigDecimal result2  = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "M";
        }

        double teraBytes = gigaByte / 1024;
        if(teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "G";
        }
        // At 1024 G and above the value is given in terabytes, e.g. 1.5 terabytes gives "1.50T".
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "T";
    }
}
