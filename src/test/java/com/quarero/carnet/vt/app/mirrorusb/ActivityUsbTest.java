/*
 * Drives the USB mirror activity under Robolectric with a native-bridge shadow. The shadow reads
 * the stream file named by a system property and records the commands and control bytes the app
 * sends. setUp points that property at the bundled H.264 resource and installs a pass-through AVC
 * decoder before the activity is built, so decoding can start once a surface appears. tearDown
 * stops the activity, removes any stored ad and clears the codecs so that no state leaks between
 * tests. Most cases call mirror() to reach the connected state, then inspect progress text,
 * session commands, control bytes, or the ad player activity.
 */
package com.quarero.carnet.vt.app.mirrorusb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.mr.a.m.CacheModel;
import com.quarero.carnet.stub.wam.ShadowWamJni;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.mirrorusb.fragment.FgMirrorUsb;
import com.quarero.carnet.vt.app.mirrorusb.player.PlayActivity;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers give an 800x480 pixel landscape screen at mdpi, the same size as the surfaces
 * emitted below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ActivityUsbTest {
    private ActivityController<ActivityUsb> controller;

    @Before
    public void setUp() throws Exception {
        System.setProperty(ShadowWamJni.STREAM_PROPERTY,
                new File(getClass().getResource("/mirror/phone.h264").toURI()).getPath());
        // The decoder copies each input buffer straight to its output, with 64 KiB buffers on each
        // side.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
        controller = Robolectric.buildActivity(ActivityUsb.class).setup();
    }

    @After
    public void tearDown() {
        // The full lifecycle runs down so the activity releases its session before the next test.
        controller.pause().stop().destroy();
        SPUtils.getInstance().remove("vt_ad_sp_key");
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void usbSessionRunsThroughItsStepsToMirrorOk() throws Exception {
        final List<String> progress = new ArrayList<>();
        ((TextView) controller.get().findViewById(R.id.tv_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        // The listener is attached before mirroring starts, so every progress text is captured.
        ActivityUsb activity = mirror();

        // Values before the first 25% are cut off because they are not fixed. From there the steps
        // rise by 5 up to 85%, then jump to 100%.
        assertEquals(Arrays.asList("25%", "30%", "35%", "40%", "45%", "50%", "55%", "60%", "65%", "70%",
                "75%", "80%", "85%", "100%"), progress.subList(progress.indexOf("25%"), progress.size()));
        // The session leaves this apk file in the cache directory.
        assertTrue(new File(CacheModel.getInstance(activity).getCachePath(), "timastar.apk").isFile());
        // Action names in the order the session recorded them, as parsed by actions().
        assertEquals(Arrays.asList("CUAPD", "CWACO", "AWSPA", "CWAAB", "CWASB"), actions());
        // Once the mirror shows, the setup fragment is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.usb_fragment).getVisibility());
    }

    @Test
    public void touchAndKeysReachThePhone() throws Exception {
        ActivityUsb activity = mirror();

        activity.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        activity.findViewById(R.id.rl_showorhide).performClick();
        activity.findViewById(R.id.iv_back).performClick();
        activity.findViewById(R.id.iv_home).performClick();

        // The controls are recorded in the order they were sent: the touch first, then back, then
        // home.
        List<byte[]> controls = ShadowWamJni.lastSession().controls;
        assertArrayEquals(new byte[]{2, MotionEvent.ACTION_DOWN, 0, 30, 0, 40, 0}, controls.get(0));
        assertArrayEquals(new byte[]{1, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, 0}, controls.get(1));
        assertArrayEquals(new byte[]{1, KeyEvent.KEYCODE_HOME, 0, 0, 0, 0, 0, 0}, controls.get(2));
    }

    @Test
    public void backButtonLeaves() {
        // No surface is given here, so the back button clicked is the one on the setup fragment.
        ActivityUsb activity = controller.get();

        activity.getFragmentManager().findFragmentById(R.id.usb_fragment).getView()
                .findViewById(R.id.iv_back).performClick();

        assertTrue(activity.isFinishing());
    }

    /** Gives ActivityUsb its surface and waits until the mirror is shown. */
    private ActivityUsb mirror() throws Exception {
        ActivityUsb activity = controller.get();
        shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        // Polls up to 500 times. Each round advances the main looper by 20 ms and sleeps 20 ms of
        // real time so background threads can progress, giving about 10 s in all before the
        // assertion fails.
        for (int i = 0; i < 500 && !activity.mirrorConnected; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(activity.mirrorConnected);
        return activity;
    }

    /**
     * Takes the first semicolon-separated field of each recorded command and strips its action:
     * prefix, so action:CWAMR;rate:4; becomes CWAMR. The list is copied before iterating because
     * it may still change.
     */
    private static List<String> actions() {
        List<String> names = new ArrayList<>();
        for (String cmd : new ArrayList<>(ShadowWamJni.lastSession().commands)) {
            names.add(cmd.split(";")[0].substring("action:".length()));
        }
        return names;
    }

    @Test
    public void mirrorShowsAfterAnEarlierFailedScreenReport() throws Exception {
        ((FgMirrorUsb) controller.get().getFragmentManager().findFragmentById(R.id.usb_fragment)).onMrScreen(false);

        // A failed screen report arrives before any surface exists, and the mirror must still
        // connect afterwards.
        mirror();
    }

    @Test
    public void videoAdThatEndsFirstStopsItsCountdown() throws Exception {
        // A stored video ad, so one plays once mirroring begins.
        TestSupport.storeVideoAd();
        ActivityUsb activity = mirror();
        // Runs the main-thread work queued by the connection before the timer text is read.
        shadowOf(getMainLooper()).idle();
        TextView time = activity.findViewById(R.id.tv_time);

        // The video completes early, after which the countdown text must stay the same through the
        // next four seconds.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        String shown = time.getText().toString();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void videoAdStoppedBeforeItsErrorRetryDoesNotCrash() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.mp4").getPath();
        // Opening this path throws, so the player takes its error path. Any failure while idling
        // 300 ms after stop, or during destroy, fails the test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, videoAd(path)).setup();
        shadowOf((SurfaceView) player.get().findViewById(R.id.videoView)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);

        player.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        player.destroy();
    }

    @Test
    public void videoAdStoppedAndResumedKeepsOneSurfaceCallback() {
        // The holder's callback count after setup is the baseline, and a stop, restart and resume
        // cycle must not add to it.
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, videoAd("ad.mp4")).setup();
        SurfaceView surface = player.get().findViewById(R.id.videoView);
        int callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size();

        player.pause().stop().restart().resume();
        assertEquals(callbacks, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        player.pause().stop().destroy();
    }

    @Test
    public void videoAdPausedAndResumedReleasesItsPlayer() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.mp4").getPath();
        // A 5000 ms length, so playback does not finish during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, to show that a pause and resume cycle creates no
        // second player and that the single player ends in the END state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, videoAd(path)).setup();
        shadowOf((SurfaceView) player.get().findViewById(R.id.videoView)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);

        player.pause().resume();
        player.pause().stop().destroy();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * Builds the launch intent: a bundle under adInfo that flags a video and gives its path.
     */
    private static Intent videoAd(String path) {
        Bundle args = new Bundle();
        args.putBoolean("isVideo", true);
        args.putString("path", path);
        return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("adInfo", args);
    }
}
