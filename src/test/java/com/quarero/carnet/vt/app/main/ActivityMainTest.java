/*
 * Tests the main screen: buttons opening their screens, sign-in and ad fetch after the network
 * comes up, the screen service, deleting acknowledged crash logs, the Bluetooth settings binding
 * and the exit dialog. Most tests build the activity through start(), which keeps the controller
 * so that tearDown can destroy it. Tests that destroy the activity themselves set the controller
 * to null, so tearDown skips it. Network state and broadcasts go through Robolectric shadows, and
 * the main looper is idled so that the receivers run.
 */
package com.quarero.carnet.vt.app.main;

import static com.quarero.carnet.vt.TestSupport.daysFromNow;
import static com.quarero.carnet.vt.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;

import com.alterex.settings.AidlBtControl;
import com.android.multiscreen.airplay.AirplayNewActivity;
import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.config.BaseConfig;
import com.quarero.carnet.stub.backend.MainServices.Ad;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.message.MessageActivity;
import com.quarero.carnet.vt.app.main.message.db.dao.AdinfoDao;
import com.quarero.carnet.vt.app.mirrorusb.ActivityUsb;
import com.quarero.carnet.vt.app.mirrorwifi.ActivityWifi;
import com.quarero.lib.transfer.enums.KEY_ENUM;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Fixed landscape screen with no locale qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ActivityMainTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();
    /**
     * Null before start() and after a test has already destroyed the activity.
     */
    private ActivityController<ActivityMain> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        ActivityMain activity = start();
        // lastClickTime is static, which is why setLong below passes null as the target.
        Field lastClickTime = ActivityMain.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        // buttons and screens are parallel arrays: buttons[i] must open screens[i].
        int[] buttons = {R.id.rl_android_usb, R.id.rl_android_wifi, R.id.rl_iphone, R.id.ll_about,
                R.id.ll_message, R.id.ll_receiver, R.id.ll_qr};
        Class<?>[] screens = {ActivityUsb.class, ActivityWifi.class, AirplayNewActivity.class, AboutActivity.class,
                MessageActivity.class, FileReceiverActivity.class, QrActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The mirroring buttons ignore a click within three seconds of the last one.
            lastClickTime.setLong(null, 0);
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own click started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void signInAndAdFetchRunOnceTheNetworkIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The broadcast reports no active network before the activity exists, so it starts
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The ad's active window runs from one day ago to three days ahead, so it is current when
        // fetched.
        backend.server.mainServices.addAd(new Ad("21", "Welcome", "Mirroring is ready", daysFromNow(-1), daysFromNow(3), "ACTIVE", "MESSAGE_CENTER", daysFromNow(-1)));
        final SPUtils sp = SPUtils.getInstance("carnet");
        // Clearing the flag means the wait below ends only after a new fetch has stored a message.
        sp.put("new_message", false);
        start();
        // Offline, neither sign-in nor the ad fetch has run, so the message table is still empty.
        assertEquals(0, new AdinfoDao(app).getMessageList().size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> sp.getBoolean("new_message"));
        // The ad list answers only a token the backend issued, so the stored ad shows the sign-in worked.
        assertEquals("Mirroring is ready", new AdinfoDao(app).getMessageList().get(0).describe);
    }

    @Test
    public void screenServiceStartsAndAcknowledgedLogIsDeleted() throws Exception {
        ActivityMain activity = start();
        // Looks for a started service whose explicit component is ScreenService; intents without a
        // component are skipped.
        assertTrue(shadowOf(activity).getAllStartedServices().stream().anyMatch(intent -> intent.getComponent() != null
                && ScreenService.class.getName().equals(intent.getComponent().getClassName())));
        // The log goes into the crash subfolder of the app's SD folder, the kind of path the
        // acknowledgement is expected to delete.
        File log = new File(BaseConfig.CARNET_SD_FOLDER + "crash", "car.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        acknowledgeLog(activity, log);
        assertFalse(log.exists());
    }

    @Test
    public void acknowledgedPathOutsideTheAppFolderIsKept() throws Exception {
        ActivityMain activity = start();
        // The cache dir lies outside the app's SD folder, so the same acknowledgement must leave
        // this file in place.
        File other = new File(activity.getCacheDir(), "car.log");
        assertTrue(other.createNewFile());
        acknowledgeLog(activity, other);
        assertTrue(other.exists());
    }

    private static void acknowledgeLog(ActivityMain activity, File log) {
        Intent ack = new Intent("com.quarero.carnet.transfer.RECEIVE_MESSAGE_RESPONSE_ACTION");
        // The key is KEY_ENUM.CAR_LOG, an underscore and the absolute path of the file being
        // acknowledged.
        ack.putExtra("key", KEY_ENUM.CAR_LOG + "_" + log.getAbsolutePath());
        activity.sendBroadcast(ack);
        // Runs the broadcast receiver on the main looper before the caller checks the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void btSettingsServiceIsUnboundOnDestroyThoughNotConnected() {
        start();
        controller.destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        // No service is registered for the bind, so the connection never completes, yet destroy
        // must still unbind it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void btSettingsServiceIsDroppedOnDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bt = new Intent("com.alterex.settings.ISettingsService").setPackage("com.jcar.taimaplugin");
        // Registers a Binder for the settings intent so that bindService completes once the looper
        // runs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bt, new ComponentName("com.jcar.taimaplugin", "Bt"), new Binder());
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the connection callback has stored the service.
        assertNotNull(AidlBtControl.getInstance(app).mBfsService);

        controller.destroy();
        controller = null;
        assertNull(AidlBtControl.getInstance(app).mBfsService);
    }

    @Test
    public void backKeyDialogExits() {
        ActivityMain activity = start();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button is the one that confirms exit.
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(activity.isFinishing());
        // Exiting both finishes the activity and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
