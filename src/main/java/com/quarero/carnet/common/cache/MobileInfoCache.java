/*
 * Holds one process-wide object with details of the connected phone (address, screen size, model,
 * brand), plus constants for link type and mirror status broadcasts; callers read and write its
 * public fields directly.
 */
package com.quarero.carnet.common.cache;

public class MobileInfoCache {

    public static final int TYPE_USB = 0;
    public static final int TYPE_WIFI = 1;

    public static final String MIRROR_SUCCESS_ACTION = "mirror_success_action";
    public static final String MIRROR_SUCCESS_TYPE = "mirror_success_type";
    public static final String MIRROR_DISCONNECT_ACTION = "mirror_disconnect_action";

    private static MobileInfoCache instance;
    public String mobileIp;
    public int    mobileWidth;
    public int mobileHeight;
    public String mobileModel;
    public String mobileBrand;

    private MobileInfoCache() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, with no locking
     * around the null check.
     */
    public static MobileInfoCache getInstance() {
        if (instance == null) {
            instance = new MobileInfoCache();
        }
        return instance;
    }

}
