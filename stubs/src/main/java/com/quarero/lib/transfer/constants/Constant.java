/*
 * STAND-IN: replaces the maker's phone-transfer library (com.quarero.lib.transfer), which is not
 * served.
 */
package com.quarero.lib.transfer.constants;

import android.os.Environment;

public class Constant {
    /** Where Client stores the files the phone sends (MOBILE_TO_VT_ADFILE_<name>), ending in '/'. */
    public static final String SAVE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/carnet/transfer/";
}
