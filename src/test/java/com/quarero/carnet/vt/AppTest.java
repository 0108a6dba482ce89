/*
 * Checks what the application's start leaves in place: the application object is an App, the
 * default uncaught exception handler is an ApplicationCrashHandler, and the configured HOST_MG2
 * points at the loopback address.
 */
package com.quarero.carnet.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarero.carnet.vt.app.main.config.TimaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateInstallsCrashHandlerAndReadsConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplicationCrashHandler);
        assertTrue(TimaConfig.hosts().HOST_MG2.startsWith("http://127.0.0.1:"));
    }
}
