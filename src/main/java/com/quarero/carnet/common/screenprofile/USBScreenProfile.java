/*
 * When constructed, fills the profile for a USB link. It takes provider, chip and system version
 * from an IdentifyManager, the manufacturer from its static getter and the app version from
 * PackageUtil, and it fixes link mode "usb" and result "S"; the model and system version stay
 * null.
 */
package com.quarero.carnet.common.screenprofile;

import android.content.Context;

import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.common.util.PackageUtil;

public class USBScreenProfile extends ScreenProfileInfo{
    public USBScreenProfile(Context context){
        IdentifyManager identify = new IdentifyManager(context);
        setSolutionProvider(identify.getSolutionProvider());
        setManufacture(IdentifyManager.getManufacturer());
        setIcChip(identify.getICChip());
        setVtSystemInfo(identify.getVtSystemVersion());
        setVtAppVersion(PackageUtil.getAppVersionName(context));
        setLinkMode("usb");
        setResult("S");
    }
}
