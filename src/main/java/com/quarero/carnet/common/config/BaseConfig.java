/*
 * Builds the app's folder path on external storage, ending with a slash, once at class load.
 */
package com.quarero.carnet.common.config;

import android.os.Environment;

public abstract class BaseConfig {
    public static final String  CARNET_SD_FOLDER = Environment.getExternalStorageDirectory()
            .getAbsolutePath()+"/carnet/";

}
