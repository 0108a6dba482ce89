/*
 * Tests the About screen: the shown version and identify code, the upgrade check against a stub
 * backend, and the disclaimer page. Each upgrade test first registers a release with the backend
 * through holdRelease, then clicks the upgrade row and waits for the dialog or toast the check
 * produces. The dialog's go button starts the download, after which the test expects an install
 * intent and a copy of the file in the upgrade folder. The md5 check, a forced release and a
 * backend that is down each lead to a different ending. All tests share one temporary external
 * storage folder, set before each activity is built.
 */
package com.quarero.carnet.vt.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.quarero.carnet.vt.TestSupport.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarero.carnet.stub.backend.BackendServer;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.upgrade.UpgradeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The zh-rCN locale makes the disclaimer open its zh page, and the width and height give a fixed
 * landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w800dp-h480dp-land")
public class AboutActivityTest {

    /**
     * Starts and stops the stub backend around each test, and each test sets its releases through
     * its server field.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();
    private ActivityController<AboutActivity> controller;
    private AboutActivity activity;

    /**
     * UpgradeConfig fixes the upgrade folder when it is first loaded, as external storage never
     * moves on a device; so all tests here share one external storage.
     */
    private static Path sdcard;

    @Before
    public void setUp() throws Exception {
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard");
        }
        // Robolectric resets shadow state between tests, so the shared folder is set again before
        // every activity is built.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test keeps one test's dialogs and pending work from
        // reaching the next.
        controller.destroy();
    }

    private File holdRelease(int versionCode, String comments) throws Exception {
        return holdRelease(versionCode, comments, false);
    }

    private File holdRelease(int versionCode, String comments, boolean force) throws Exception {
        // The release file sits in external storage under a name that differs from the one the app
        // saves to, so a matching copy in the upgrade folder shows that a download took place.
        File apk = new File(Environment.getExternalStorageDirectory(), "release-" + versionCode + ".apk");
        // The content is "APK of " plus the version code, which the download test later compares
        // byte for byte.
        Files.write(apk.toPath(), ("APK of " + versionCode).getBytes("UTF-8"));
        // The release is registered for this app's package with version name 3.12; force marks a
        // release the user may not refuse.
        backend.server.setRelease(new BackendServer.Release("com.quarero.carnet.vt", versionCode, "3.12", comments, force, apk));
        return apk;
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsVersionAndIdentifyCode() {
        assertEquals("3.11.200921", ((TextView) activity.findViewById(R.id.tvVersionName)).getText().toString());
        String identify = ((TextView) activity.findViewById(R.id.tvIdentify)).getText().toString();
        // Provider D000 from the manifest's solutionProvider, platform 00, maker M000, version digits.
        assertTrue(identify, identify.startsWith("VVA00") && identify.endsWith("D00000M000311200921"));
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndHandedToInstaller() throws Exception {
        holdRelease(416006900, "Faster mirroring");
        activity.findViewById(R.id.rlUpgrade).performClick();
        // The check answers asynchronously, so the test waits for its dialog instead of asserting
        // at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a newer release that has not been downloaded, the dialog shows the release comments.
        assertEquals("Faster mirroring", ((TextView) dialog.findViewById(R.id.rational_message_tv)).getText().toString());

        dialog.findViewById(R.id.go_settings_btn).performClick();
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The app saves the download as carnet_<versionCode>.apk under
        // UpgradeConfig.UPGRADE_SAVE_PATH, so for 416006900 the file is carnet_416006900.apk.
        File apk = new File(UpgradeConfig.UPGRADE_SAVE_PATH, "carnet_416006900.apk");
        assertEquals("APK of 416006900", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void apkAlreadyDownloadedIsOfferedForInstallWithoutDownloading() throws Exception {
        holdRelease(416006901, "Stable release");
        File apk = new File(UpgradeConfig.UPGRADE_SAVE_PATH, "carnet_416006901.apk");
        // The parent folder may not exist yet, so it is created before the file is written to the
        // path the app would download to.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "APK of 416006901".getBytes("UTF-8"));
        activity.findViewById(R.id.rlUpgrade).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A file already in place changes the dialog text from the release comments to the ready
        // message.
        assertEquals(activity.getString(R.string.upgrade_apk_ready),
                ((TextView) dialog.findViewById(R.id.rational_message_tv)).getText().toString());
    }

    @Test
    public void damagedDownloadIsNotInstalled() throws Exception {
        File held = holdRelease(416006902, "Bigger screen");
        activity.findViewById(R.id.rlUpgrade).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The file changes after the server announced its md5, as a broken transfer would.
        Files.write(held.toPath(), "truncated".getBytes("UTF-8"));
        ShadowDialog.getLatestDialog().findViewById(R.id.go_settings_btn).performClick();
        idleUntil(() -> activity.getString(R.string.download_apk_error).equals(latestToast()));
        // A failed check must not start any activity, so no install intent is queued.
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusingForcedReleaseClosesAboutAndMainScreen() throws Exception {
        // ActivityMain is built first so that it is running when the refused forced release should
        // finish it too.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        holdRelease(416006903, "Required fix", true);
        activity.findViewById(R.id.rlUpgrade).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        // Runs the finish calls posted to the main looper before the two activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(main.get().isFinishing());
        main.destroy();
    }

    @Test
    public void noNewerReleaseSaysNewest() throws Exception {
        // The test treats this version code as no newer than the installed app, so the check
        // reports that the app is up to date.
        holdRelease(416006851, "same");
        activity.findViewById(R.id.rlUpgrade).performClick();
        idleUntil(() -> activity.getString(R.string.version_newest).equals(latestToast()));
    }

    @Test
    public void backendDownSaysCheckFailed() throws Exception {
        // With the server stopped, the request fails and the check shows its failure toast instead
        // of a dialog.
        backend.server.stop();
        activity.findViewById(R.id.rlUpgrade).performClick();
        idleUntil(() -> activity.getString(R.string.upgrade_check_failed).equals(latestToast()));
    }

    @Test
    public void disclaimerOpensWithItsAssetPage() {
        activity.findViewById(R.id.rlDisclaimer).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The disclaimer is built from the intent About started, so it gets whatever extras that
        // intent carries.
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
        WebView webView = disclaimer.findViewById(R.id.wvLicense);
        // The zh page comes from the zh-rCN locale in this class's Config.
        assertEquals("file:///android_asset/disclaimer/zh.htm", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(disclaimer.getAssets());
    }
}
