/*
 * Checks that an ApUtils instance obtained before any Wi-Fi network is joined still reports the
 * SSID of a network joined afterwards, so the test passes only if getSSID reads the current
 * connection from WifiManager rather than something captured when the instance was made.
 */
package com.quarero.carnet.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApUtilsTest {

    @Test
    public void lookupsFollowANetworkJoinedLater() throws Exception {
        // The singleton outlives a test's application, so this test makes its own.
        ReflectionHelpers.setStaticField(ApUtils.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Created while no connection info is set, so a value read at this point could not match
        // the SSID set below.
        ApUtils ap = ApUtils.getInstance(app);

        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("TIMA_car");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(joined);
        assertEquals(joined.getSSID(), ap.getSSID());
    }
}
