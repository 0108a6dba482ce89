/*
 * Launches the system package installer on a local APK file, and checks whether a package name is
 * installed. install shows a Toast and returns false when the file is missing or empty, or when
 * the installer activity cannot be started. It returns true once that activity is started.
 */
package com.quarero.carnet.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class ApkUtil {
    /**
     * 适配android对7.0以上系统安装App
     *
     * @param context 上下文
     * @param target  安装包
     */
    public static boolean install(Context context, File target) {
        if (target == null || !target.exists() || !target.isFile() || target.length() == 0) {
            Toast.makeText(context, "安装失败，目标文件不存在，请稍候再试！", Toast.LENGTH_LONG).show();
            return false;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 生成FileProvider对应的Uri
            data = FileProvider.getUriForFile(context, context.getPackageName(), target);
            //针对7.0以上需要加入下面这句代码：给予目标应用一个临时授权
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // 生成Uri
            data = Uri.fromFile(target);
        }
        // 设置intent的Uri以及类型
        install.setDataAndType(data, "application/vnd.android.package-archive");
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(install);
            // true means only that the installer activity was started, not that installation
            // finished.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ApkUtil", "ApkInstallUtil.java->install:" + e.getMessage());
            Toast.makeText(context, "安装失败，请尝试手动安装，程序路径：" + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * 判断包名对应的应用是否安装
     *
     * @param context 上下文
     * @param pkgName 包名
     * @return 已安装时为true
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        try {
            // An unknown package makes getApplicationInfo throw NameNotFoundException, which
            // becomes false below. Flag 0 asks for no extra metadata.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            if (info == null) {
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
