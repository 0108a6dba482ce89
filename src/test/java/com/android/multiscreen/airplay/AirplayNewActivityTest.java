package com.android.multiscreen.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.apple.dnssd.DNSSD;
import com.quarero.carnet.common.util.ApUtils;
import com.quarero.carnet.common.util.WifiUtils;
import com.quarero.carnet.vt.app.mirrorios.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi",
        shadows = {AirplayNewActivityTest.ShadowPcmAudioTrack.class, AirplayNewActivityTest.ShadowHotspot.class})
public class AirplayNewActivityTest {
    private static final String RAOP = "_raop._tcp.local.";
    private static final String AIRPLAY = "_airplay._tcp.local.";

    /** AudioTrack's short-PCM write, counted (Robolectric leaves that native write out). */
    @Implements(AudioTrack.class)
    public static class ShadowPcmAudioTrack extends ShadowAudioTrack {
        static final AtomicInteger written = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.addAndGet(size);
            return size;
        }
    }

    /** The hotspot's state, which Robolectric's WifiManager does not keep. */
    @Implements(WifiManager.class)
    public static class ShadowHotspot extends ShadowWifiManager {
        static volatile int apState = WifiManager.WIFI_AP_STATE_DISABLED;

        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The first bytes of every unit the video/avc decoder got. */
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<byte[]>());
    /** How many configures the decoder refuses, as it does while the surface is not valid yet. */
    private final AtomicInteger refusedConfigures = new AtomicInteger();
    /** When set, the decoder holds the next unit until it counts down; holding is its thread. */
    private volatile CountDownLatch hold;
    private volatile Thread holding;
    private ActivityController<AirplayNewActivity> controller;
    private AirplayNewActivity activity;
    private final List<Socket> phones = new ArrayList<Socket>();

    @Before
    public void setUp() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        CountDownLatch latch = hold;
                        if (latch != null) {
                            hold = null;
                            holding = Thread.currentThread();
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        decoded.add(unit);
                        out.put(unit);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (refusedConfigures.getAndDecrement() > 0) {
                            throw new IllegalStateException("surface not valid yet");
                        }
                    }
                }));
        System.setProperty("wim.video", new File(getClass().getResource("mirror.h264").toURI()).getPath());
        File pcm = tmp.newFile("phone.pcm");
        FileOutputStream out = new FileOutputStream(pcm);
        for (int i = 0; i < 8820; i++) {
            out.write(new byte[]{(byte) i, (byte) (i >> 8), (byte) -i, (byte) (-i >> 8)});
        }
        out.close();
        System.setProperty("wim.audio", pcm.getPath());
        ShadowPcmAudioTrack.written.set(0);
        ShadowHotspot.apState = WifiManager.WIFI_AP_STATE_DISABLED;
        // The app's Wi-Fi helpers keep the first context of the process; each test is a new app.
        ReflectionHelpers.setStaticField(ApUtils.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WifiUtils.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        for (Socket phone : phones) {
            phone.close();
        }
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        waitFor(registrationsGone());
    }

    @Test
    public void opensWithGuideStep1AndWifiListWhenWifiIsOff() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlGuide).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_list_fragment).getVisibility());
        assertNotNull(activity.findViewById(R.id.connect_wifi_list));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gv_step2_guide).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_top_button).getVisibility());
    }

    @Test
    public void opensAtGuideStep2WhenWifiIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gv_step2_guide).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifi_list_fragment).getVisibility());
    }

    @Test
    public void registersAirPlayAndRaopWithTheServersPorts() throws Exception {
        launch();
        new Socket(InetAddress.getLoopbackAddress(), service(AIRPLAY).getPort()).close();
        assertEquals("CarNet", connectPhone().split(" ")[0]);
    }

    @Test
    public void phoneStreamReachesDecoderAndFirstFrameShowsMirror() throws Exception {
        launch();
        connectPhone();
        waitFor(mirroring(true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_top_button).getVisibility());
        byte[] first = decoded.get(0);
        assertEquals(7, first[4] & 0x1f);
        assertTrue(new String(first, "ISO-8859-1").contains("\u0000\u0000\u0000\u0001\u0068"));
    }

    @Test
    public void phoneAudioReachesAudioTrack() throws Exception {
        launch();
        connectPhone();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowPcmAudioTrack.written.get() > 0;
            }
        });
    }

    @Test
    public void fullScreenButtonTogglesAndSavesKey() {
        launch();
        View full = activity.findViewById(R.id.iv_full);
        full.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_fullscreen", false));
        assertEquals(R.mipmap.button_full_exit, shadowOf(((ImageView) full).getDrawable()).getCreatedFromResId());
        full.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_fullscreen", true));
        assertEquals(R.mipmap.button_full, shadowOf(((ImageView) full).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void disconnectShowsGuideAndSecondStreamShowsMirrorAgain() throws Exception {
        launch();
        connectPhone();
        waitFor(mirroring(true));
        phones.get(0).close();
        waitFor(mirroring(false));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_top_button).getVisibility());
        connectPhone();
        waitFor(mirroring(true));
    }

    @Test
    public void exitStopsServerRegistrationsAndDecoderThread() throws Exception {
        for (int round = 0; round < 2; round++) {
            launch();
            int[] ports = {service(RAOP).getPort(), service(AIRPLAY).getPort()};
            connectPhone();
            waitFor(mirroring(true));
            activity.findViewById(R.id.iv_exit).performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            waitFor(registrationsGone());
            for (int port : ports) {
                try {
                    new Socket(InetAddress.getLoopbackAddress(), port).close();
                    fail("a server still listens on " + port);
                } catch (ConnectException expected) {
                    // stopped
                }
            }
        }
        waitFor(threadsGone("com.quarero.carnet.mr.i.m.VideoPlayer$FeedThread", "AirplayHandler"));
    }

    @Test
    public void closingBeforeTheSurfaceChangesStopsWithoutCrash() throws Exception {
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            controller = Robolectric.buildActivity(AirplayNewActivity.class).setup();
            activity = controller.get();
            controller.pause().stop().destroy();
            waitFor(threadsGone("com.quarero.carnet.mr.i.m.AudioPlayer$PlaybackThread", "AirplayHandler"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void closingWhileTheFirstSurfaceIsQueuedStopsTheServers() throws Exception {
        controller = Robolectric.buildActivity(AirplayNewActivity.class).setup();
        activity = controller.get();
        surface(true);
        controller.pause().stop().destroy();
        waitFor(registrationsGone());
    }

    @Test
    public void decoderRefusedAtStartIsReplacedWhenTheSurfaceChangesAgain() throws Exception {
        refusedConfigures.set(5);
        launch();
        surface(true);
        connectPhone();
        waitFor(mirroring(true));
    }

    @Test
    public void surfaceGoneWhileAUnitDecodesKeepsTheFeedThread() throws Exception {
        launch();
        CountDownLatch latch = new CountDownLatch(1);
        hold = latch;
        try {
            connectPhone();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return holding != null;
                }
            });
            surface(false);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            latch.countDown();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !holding.isAlive() || holding.getState() == Thread.State.TIMED_WAITING;
            }
        });
        assertTrue(holding.isAlive());
    }

    @Test
    public void recreatedScreenRestoresTheWifiList() {
        launch();
        controller.recreate();
        activity = controller.get();
        assertNotNull(activity.findViewById(R.id.connect_wifi_list));
    }

    @Test
    public void hotspotOpenedAfterNoneMobileNoneReportsOnce() throws Exception {
        launch();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        for (NetworkInfo active : new NetworkInfo[]{null, mobile, null}) {
            shadowOf(cm).setActiveNetworkInfo(active);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowHotspot.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return apOpenedReports() > 0 && threadsGone("com.android.multiscreen.airplay.NetworkWatcher$ApStateThread").call();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, apOpenedReports());
    }

    /** Starts the screen and its surface, as the window system does. */
    private void launch() {
        controller = Robolectric.buildActivity(AirplayNewActivity.class).setup();
        activity = controller.get();
        surface(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window system creates and sizes the screen's surface, or destroys it (heard on the next idle). */
    private void surface(boolean up) {
        SurfaceView surface = activity.findViewById(R.id.sv_mirroringview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (up) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The phone finds the receiver through Bonjour and starts mirroring; returns the receiver's greeting. */
    private String connectPhone() throws Exception {
        Socket phone = new Socket(InetAddress.getLoopbackAddress(), service(RAOP).getPort());
        phones.add(phone);
        return new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8")).readLine();
    }

    private ServiceInfo service(final String type) throws Exception {
        final ServiceInfo[] found = new ServiceInfo[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JmDNS jmdns = DNSSD.jmdns();
                ServiceInfo[] list = jmdns == null ? new ServiceInfo[0] : jmdns.list(type, 500);
                found[0] = list.length > 0 ? list[0] : null;
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static Callable<Boolean> registrationsGone() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DNSSD.jmdns() == null;
            }
        };
    }

    /** No thread of these classes or names is alive. */
    private static Callable<Boolean> threadsGone(final String... names) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement frame : thread.getStackTrace()) {
                        if (Arrays.asList(names).contains(frame.getClassName())) {
                            return false;
                        }
                    }
                    if (Arrays.asList(names).contains(thread.getClass().getName())
                            || Arrays.asList(names).contains(thread.getName())) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private static int apOpenedReports() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("carnet")) {
            count += item.msg.contains("ap opened at thread") ? 1 : 0;
        }
        return count;
    }

    private Callable<Boolean> mirroring(final boolean on) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (activity.findViewById(R.id.rlGuide).getVisibility() == View.VISIBLE) != on;
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
