package com.quarero.carnet.vt.upgrade.bean;

/**
 * The upgrade server's answer, filled by Gson from its field names.
 */
public class AppUpgradeInfo {
    public boolean returnSuccess;
    public int versionCode;
    public String versionName;
    public String md5;
    public String downloadUrl;
    public String comments;
    /** True when the user may not skip this release. */
    public boolean force;

    public boolean isForce() {
        return force;
    }
}
