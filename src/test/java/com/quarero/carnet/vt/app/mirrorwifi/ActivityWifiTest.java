/*
 * Tests the Wi-Fi mirror activity under Robolectric. Before a phone connects, it covers the Wi-Fi
 * list and step screens and the scan-timeout and empty-result toasts. After mirror() gives the
 * activity a surface, it covers session commands, control bytes, the quality menu, ads played
 * before the mirror, and shutdown. setUp installs a decoder that records the NAL unit type of each
 * input buffer and passes the buffer through. Each test builds its own controller, and tearDown
 * closes it only if it is still open, then clears the stored ad key and the codecs.
 */
package com.quarero.carnet.vt.app.mirrorwifi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.util.PreferencesUtils;
import com.quarero.carnet.common.wifilist.WifiUtil;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.stub.wam.ShadowWamJni;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.mirrorwifi.fragment.AdFragment;
import com.quarero.carnet.vt.app.mirrorwifi.player.PlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ActivityWifiTest {
    /**
     * Synchronized because the decoder callback may run off the test thread while assertions read
     * the list.
     */
    private final List<Integer> decodedNalTypes = Collections.synchronizedList(new ArrayList<Integer>());
    private ActivityController<ActivityWifi> controller;

    @Before
    public void setUp() throws Exception {
        System.setProperty(ShadowWamJni.STREAM_PROPERTY,
                new File(getClass().getResource("/mirror/phone.h264").toURI()).getPath());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    // Reads the byte after a four-byte start code and keeps its low five bits, so
                    // 0x65 gives type 5.
                    decodedNalTypes.add(in.get(in.position() + 4) & 0x1f);
                    out.put(in);
                }));
    }

    @After
    public void tearDown() {
        // Null when a test never built a controller or has already destroyed it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SPUtils.getInstance().remove("vt_ad_sp_key");
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void showsWifiListWhileWifiIsOffAndStep2OnceConnected() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        WifiManager wm = app.getSystemService(WifiManager.class);
        // No active network, and the broadcast makes listeners see that before the activity
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Wi-Fi starts off, and the assertions below expect the activity to switch it on.
        wm.setWifiEnabled(false);
        // A single scan result, so the list holds exactly one entry.
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("TIMA_car", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();
        ActivityWifi activity = controller.get();
        // Scan results are announced after setup, once the activity can receive the broadcast.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.connect_wifi_list);
        assertTrue(list.isShown());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(wm.isWifiEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_step2).getVisibility());

        // A connected Wi-Fi network shows step 2, and the list view is removed from the hierarchy,
        // not merely hidden.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_step2).getVisibility());
        assertNull(activity.findViewById(R.id.connect_wifi_list));
    }

    @Test
    public void wifiScanReportsTimeoutAndNoWifiFound() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();
        View loading = controller.get().findViewById(R.id.gvLoading);

        // No scan-results broadcast arrives during 15 s of looper time, so the timeout toast shows
        // and the loading view hides.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("WiFi扫描超时", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());

        // Refresh followed by a scan with no results set yields the no-Wi-Fi toast.
        controller.get().findViewById(R.id.ivRefresh).performClick();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals("没有搜索到WiFi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedWifiConfigIsFoundByItsName() throws Exception {
        // The singleton outlives a test's application, so this test makes its own.
        ReflectionHelpers.setStaticField(WifiUtil.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        WifiConfiguration saved = new WifiConfiguration();
        // The SSID keeps its surrounding quotes, and the lookup passes the same quoted form.
        saved.SSID = "\"TIMA_car\"";
        app.getSystemService(WifiManager.class).addNetwork(saved);

        assertEquals("\"TIMA_car\"", WifiUtil.getInstance(app).getWifiConfig("\"TIMA_car\"").SSID);
    }

    @Test
    public void phoneSessionRunsThroughTheStepsToMirrorOk() throws Exception {
        ActivityWifi activity = mirror();

        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        // A type-5 unit must have reached the decoder; the recorded types serve as the failure
        // message.
        assertTrue(decodedNalTypes.toString(), decodedNalTypes.contains(5));
        // Unlike the USB session, the list does not start with CUAPD.
        assertEquals(Arrays.asList("CWACO", "AWSPA", "CWAAB", "CWASB"), actions());
        assertEquals(View.GONE, activity.findViewById(R.id.wifi_fragment).getVisibility());
    }

    @Test
    public void touchAndBackHomeKeysReachThePhone() throws Exception {
        ActivityWifi activity = mirror();

        activity.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.findViewById(R.id.rl_showorhide).performClick();
        activity.findViewById(R.id.iv_back).performClick();
        activity.findViewById(R.id.iv_home).performClick();

        List<byte[]> controls = ShadowWamJni.lastSession().controls;
        // Written as (byte) 200 because 200 exceeds the byte range and wraps to -56.
        assertArrayEquals(new byte[]{2, MotionEvent.ACTION_DOWN, 0, 100, 0, (byte) 200, 0}, controls.get(0));
        assertArrayEquals(new byte[]{1, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, 0}, controls.get(1));
        assertArrayEquals(new byte[]{1, KeyEvent.KEYCODE_HOME, 0, 0, 0, 0, 0, 0}, controls.get(2));
    }

    @Test
    public void qualityMenuSendsTheChosenRateAndSavesIt() throws Exception {
        ActivityWifi activity = mirror();

        activity.findViewById(R.id.iv_quality).performClick();
        // The quality menu opens as a popup, so its list is found through the latest popup window.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) menu.findViewById(R.id.lv_quality)).performItemClick(null, 1, 1);

        // Choosing position 1 sets the session rate to 4, sends the CWAMR command with that rate,
        // and saves index 1.
        assertEquals(4, ShadowWamJni.lastSession().rate);
        assertTrue(ShadowWamJni.lastSession().commands.contains("action:CWAMR;rate:4;"));
        assertEquals(1, PreferencesUtils.getInt(activity, "wifiRateIndex", -1));
    }

    @Test
    public void storedAdPlaysBeforeTheMirrorShows() throws Exception {
        File ad = TestSupport.storeVideoAd();
        // A 2000 ms ad, so the 2500 ms idle below lets it finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityWifi activity = mirror();
        View setupScreen = activity.findViewById(R.id.wifi_fragment);
        // The setup screen stays visible while the ad plays.
        assertEquals(View.VISIBLE, setupScreen.getVisibility());

        // The ad runs in a separate activity started for a result, and the test builds that
        // activity by hand from the captured intent.
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        shadowOf((SurfaceView) player.findViewById(R.id.videoView)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        // Returning RESULT_OK is what hides the setup screen.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        assertEquals(View.GONE, setupScreen.getVisibility());
    }

    @Test
    public void exitStopsAndDisconnectsThePhone() throws Exception {
        ActivityWifi activity = mirror();

        // Exit finishes the activity. After a full teardown, the last two recorded actions are
        // CWASE then CWADI.
        activity.findViewById(R.id.iv_exit).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;

        List<String> actions = actions();
        assertEquals(Arrays.asList("CWASE", "CWADI"), actions.subList(actions.size() - 2, actions.size()));
    }

    @Test
    public void unitModelWithAccentedAndCjkLettersReachesThePhoneWhole() throws Exception {
        CacheModel cache = CacheModel.getInstance(RuntimeEnvironment.getApplication());
        String model = cache.mLocalModel;
        // A model name with non-ASCII letters. The AWSPA command must carry the cache's string
        // form unchanged.
        cache.mLocalModel = "Škoda 速派";
        try {
            mirror();
            assertTrue(ShadowWamJni.lastSession().commands.contains("action:AWSPA;" + cache));
        } finally {
            // Restores the shared value so later tests see the original model.
            cache.mLocalModel = model;
        }
    }

    @Test
    public void decoderStartsOnceTheSurfaceIsReadyAfterFailedAttempts() throws Exception {
        // An array, so the anonymous codec can read a flag that the test flips.
        final boolean[] surfaceReady = {false};
        // This decoder's configure step throws until the flag is set.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (!surfaceReady[0]) throw new IllegalStateException("surface not ready");
                    }
                }));
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();
        final ActivityWifi activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder();
        // The first surface change fails to configure the decoder. The second, after the flag
        // flips, must still lead to a connection.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        surfaceReady[0] = true;
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);

        waitFor(() -> activity.mirrorConnected);
    }

    /** Opens ActivityWifi, gives it its surface, and waits until the mirror is shown. */
    private ActivityWifi mirror() throws Exception {
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();
        final ActivityWifi activity = controller.get();
        shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        waitFor(() -> activity.mirrorConnected);
        return activity;
    }

    /**
     * Polls up to 500 times, each round advancing the looper 20 ms and sleeping 20 ms, so about 10
     * s at most. It then checks once more, so a timeout fails as an assertion.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Same parsing as the USB test: the first field of each command with action: removed, read
     * from a copy of the list.
     */
    private static List<String> actions() {
        List<String> names = new ArrayList<>();
        for (String cmd : new ArrayList<>(ShadowWamJni.lastSession().commands)) {
            names.add(cmd.split(";")[0].substring("action:".length()));
        }
        return names;
    }

    @Test
    public void adWhoseSourceHasNoExtensionIsSkipped() throws Exception {
        // The source has no extension, so the ad is skipped, the mirror shows at once, and the
        // setup screen hides.
        SPUtils.getInstance().put("vt_ad_sp_key", "{\"mediaSource\":\"clip\",\"mediaType\":\"VIDEO\",\"duration\":3}");
        ActivityWifi activity = mirror();

        assertEquals(View.GONE, activity.findViewById(R.id.wifi_fragment).getVisibility());
    }

    @Test
    public void waitingForBluetoothEndsWhenTheScreenCloses() throws Exception {
        ActivityWifi activity = mirror();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        activity.findViewById(R.id.iv_sound).performClick();
        // The wait counts as running while any thread executes code of a nested or anonymous class
        // of ActivityWifi. It must start after the click and end after destroy.
        waitFor(ActivityWifiTest::bluetoothWaitRuns);

        controller.pause().stop().destroy();
        controller = null;
        waitFor(() -> !bluetoothWaitRuns());
    }

    @Test
    public void wifiListComesBackAfterRecreation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();

        // After recreation, the new instance must run its own scan timeout and show the toast.
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("WiFi扫描超时", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedAdFragmentDoesNotCompleteTheAd() {
        controller = Robolectric.buildActivity(ActivityWifi.class).setup();
        ActivityWifi activity = controller.get();
        Bundle args = new Bundle();
        // A one-millisecond ad. Removing the fragment before it runs must leave the setup screen
        // visible, so the removed fragment never reports completion.
        args.putString("path", new File(activity.getFilesDir(), "ad.png").getPath());
        args.putLong("duration", 1);
        AdFragment ad = new AdFragment();
        ad.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, ad).commitNow();

        activity.getFragmentManager().beginTransaction().remove(ad).commitNow();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_fragment).getVisibility());
    }

    @Test
    public void videoAdStoppedBeforeItsErrorRetryDoesNotCrash() {
        // The same error case as the USB player, run against the Wi-Fi PlayActivity.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.mp4").getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        Bundle args = new Bundle();
        args.putBoolean("isVideo", true);
        args.putString("path", path);
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("adInfo", args)).setup();
        shadowOf((SurfaceView) player.get().findViewById(R.id.videoView)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);

        player.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        player.destroy();
    }

    /**
     * Scans every live thread's stack for a frame whose class name starts with ActivityWifi
     * followed by $, which covers its nested and anonymous classes.
     */
    private static boolean bluetoothWaitRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ActivityWifi.class.getName() + "$")) return true;
            }
        }
        return false;
    }
}
