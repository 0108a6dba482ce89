package com.quarero.carnet.vt.app.main.http;

import android.app.Activity;
import android.os.Environment;

import com.quarero.carnet.common.okhttp.OkCallback;
import com.quarero.carnet.common.okhttp.OkHttp;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.vt.app.main.config.TimaConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Keeps adb's list of extra USB vendor ids (adb_usb.ini, one id per line, e.g. 0x2717) current for
 * USB mirroring: GETs the list from HOST_MG2 + /carNet/sc/mg/adbUsbIni and, when it differs from
 * the local copy, writes it to &lt;external storage&gt;/.android/adb_usb.ini.
 */
public class HttpCheckAdbUsbIni {

    private static final String ADB_USB_INI_PATH = "/carNet/sc/mg/adbUsbIni";
    private final Activity activity;

    public HttpCheckAdbUsbIni(Activity activity) {
        this.activity = activity;
    }

    private static File getIniFile() {
        return new File(Environment.getExternalStorageDirectory(), ".android/adb_usb.ini");
    }

    public void startRequest() {
        OkHttp.get(activity, TimaConfig.hosts().HOST_MG2 + ADB_USB_INI_PATH, null, new OkCallback() {
            @Override
            public void onFailure(String code, String msg) {
                LogUtil.e("adb_usb.ini request failed: " + code + " " + msg);
            }

            @Override
            public void onResponse(String ini) {
                File file = getIniFile();
                try {
                    if (ini.isEmpty() || (file.exists() && ini.equals(FileUtils.readFileToString(file, StandardCharsets.UTF_8)))) {
                        return;
                    }
                    FileUtils.writeStringToFile(file, ini, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    LogUtil.e("adb_usb.ini not written: " + e);
                }
            }
        });
    }
}
