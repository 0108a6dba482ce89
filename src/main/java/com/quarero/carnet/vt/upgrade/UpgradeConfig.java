/*
 * Holds the preference key, server path and download directory shared by the upgrade check and
 * download code.
 */
package com.quarero.carnet.vt.upgrade;

import android.os.Environment;

public class UpgradeConfig {

    public static final String VERSION_CODE_KEY = "version_code_key";
    public static final String UPGRADE_CMD = "/carNet/sc/mg/upgradeApp";
    public static final String UPGRADE_SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/carnet/upgrade/";
}
