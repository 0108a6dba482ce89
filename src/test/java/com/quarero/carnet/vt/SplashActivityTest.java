/*
 * Tests how SplashActivity handles the answer to its permission request. answer gives every
 * requested permission the same result and hands that result to the splash. A grant must start
 * ActivityMain exactly once, and a denial must finish the splash without starting anything.
 */
package com.quarero.carnet.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.quarero.carnet.vt.app.main.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Uses the request the splash made during setup; if none was made, request is null and the
     * next line throws.
     */
    private static void answer(SplashActivity splash, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Only a grant updates the shadow application, so permission checks made after the
        // callback see the same answer as the results array.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The request itself went out as the system's permission screen.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void grantedPermissionsThenUpgradeCheckOpenMainOnce() throws Exception {
        // No backend runs: the failed check continues to the main screen, and its 12 s timeout
        // must not open it a second time.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Advancing the main looper 13 s runs anything queued for the 12 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // The ActivityMain intent was already taken above, so any intent found here would be a
        // second start.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void permanentlyDeniedPermissionClosesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(splash, PackageManager.PERMISSION_DENIED);
        // Finishing with no activity started shows that a denial gives no path to the main screen.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
