package com.quarero.carnet.vt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.stub.backend.BackendServer;
import com.quarero.carnet.vt.app.main.net.ApiCallback;
import com.quarero.carnet.vt.app.main.net.ApiManager;
import com.quarero.carnet.vt.app.main.net.request.SignIn4VehicleRequest;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the tests: bounded waiting for work from other threads, sign-in, ad dates. */
public class TestSupport {

    /** Runs main-looper work until the condition holds; replies arrive from socket threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Signs in through ApiManager the way the main screen does; the response, or null on failure. */
    public static SignIn4VehicleResponse signIn() throws Exception {
        SignIn4VehicleRequest request = new SignIn4VehicleRequest();
        request.newDeviceSeriesNo = "new-series-1";
        request.oldDeviceSeriesNo = "old-series-1";
        request.identificationCode = "VVA00QZT2D00000M000311200921";
        request.solutionProvider = "D000";
        request.apkVersion = "3.11.200921";
        request.avnOsType = "ANDROID";
        final AtomicReference<SignIn4VehicleResponse> result = new AtomicReference<>();
        final AtomicReference<Boolean> stopped = new AtomicReference<>(false);
        ApiManager.getInstance().signIn4Vehicle(request, new ApiCallback<SignIn4VehicleResponse>() {
            @Override
            public void onSuccess(SignIn4VehicleResponse response, boolean noValue) {
                result.set(response);
            }

            @Override
            public void onStop() {
                stopped.set(true);
            }
        });
        idleUntil(stopped::get);
        return result.get();
    }

    /** The time days from now in the text form the ad tables compare. */
    public static String daysFromNow(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Saves a 3-second video ad and its record where the mirroring screens look for them; the ad file. */
    public static File storeVideoAd() throws Exception {
        File ad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vtAdFile/vtAd.mp4");
        ad.getParentFile().mkdirs();
        Files.write(ad.toPath(), new byte[]{0});
        SPUtils.getInstance().put("vt_ad_sp_key", "{\"mediaSource\":\"clip.mp4\",\"mediaType\":\"VIDEO\",\"duration\":3}");
        return ad;
    }

    /** The stand-in backend on the port assets/carnet.json names, for the length of one test. */
    public static class Backend extends ExternalResource {
        public BackendServer server;

        @Override
        protected void before() throws Throwable {
            server = new BackendServer(18480);
            server.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }
}
