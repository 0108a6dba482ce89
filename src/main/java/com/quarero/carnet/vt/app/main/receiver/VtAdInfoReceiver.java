/*
 * Handles transfer-message broadcasts whose extras carry a key and a message. For the ad-message
 * key, it stores the message in the default preferences and, when the message is "nothing",
 * deletes the contents of the vtAdFile folder under the app's files directory. For a key
 * containing the ad-file key name, the text after that name becomes a file name, and the file of
 * that name under Constant.SAVE_FILE_PATH is copied into vtAdFile. isInside gates that copy so the
 * destination must resolve within vtAdFile.
 */
package com.quarero.carnet.vt.app.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.mr.a.util.FileUtil;
import com.quarero.lib.transfer.constants.Constant;
import com.quarero.lib.transfer.enums.KEY_ENUM;

import java.io.File;
import java.io.IOException;

public class VtAdInfoReceiver extends BroadcastReceiver {
    public VtAdInfoReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.quarero.carnet.transfer.RECEIVE_MESSAGE_ACTION")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            LogUtil.e("xxx vtAdInfoReceiver ---key = " + bundle.getString("key"));
            if (KEY_ENUM.MOBILE_TO_VT_ADMSG.toString().equals(bundle.getString("key"))) {
                String msg = bundle.getString("message");
                // The message goes to the default preferences rather than the "carnet" file, and
                // the "nothing" value itself is stored too before the files are cleared.
                SPUtils.getInstance().put("vt_ad_sp_key", msg);
                if ("nothing".equals(msg)) {
                    FileUtil.delAllFile(context.getFilesDir().getAbsolutePath() + "/vtAdFile");
                }
            } else if (bundle.getString("key") != null && bundle.getString("key").contains(KEY_ENUM.MOBILE_TO_VT_ADFILE.toString())) {
                // Skips the key name plus one separator character, counted from the start of the
                // key. For a key name of length n, "<name>_a.jpg" yields "a.jpg".
                String fileName = bundle.getString("key").substring(KEY_ENUM.MOBILE_TO_VT_ADFILE.toString().length() + 1);
                LogUtil.e("xxx fileName ------ = " + fileName);
                File file = new File(Constant.SAVE_FILE_PATH + fileName);
                File destDir = new File(context.getFilesDir().getAbsolutePath() + "/vtAdFile");
                File destFile = new File(context.getFilesDir().getAbsolutePath() + "/vtAdFile/" + fileName);
                // Canonical paths resolve ".." segments, so a name like "../x" that lands outside
                // vtAdFile stops here before any copy.
                if (!isInside(destDir, destFile)) {
                    LogUtil.e("xxx invalid fileName ------ = " + fileName);
                    return;
                }
                LogUtil.e("xxx destFile ------ = " + destFile.getPath());
                FileUtil.copyfile(file, destFile, true);
            }
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            // The appended separator makes a sibling such as vtAdFile2 fail the prefix test. An
            // empty file name also fails, since it resolves to vtAdFile itself without the
            // trailing separator.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the copy is skipped.
            return false;
        }
    }
}
