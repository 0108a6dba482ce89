/*
 * Tests HttpCheckAdbUsbIni against the stub backend: the served USB vendor list must be written to
 * .android/adb_usb.ini in external storage. A second test serves a 404 and checks that the failed
 * response still returns its connection to the pool of the static OkHttp client.
 */
package com.quarero.carnet.vt.app.main.http;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.quarero.carnet.common.okhttp.OkHttp;
import com.quarero.carnet.stub.backend.MainServices;
import com.quarero.carnet.vt.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HttpCheckAdbUsbIniTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Test
    public void writesServedVendorListForAdb() throws Exception {
        backend.server.mainServices.setAdbUsbVendors("0x2717", "0x18d1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file goes under external storage; the test only waits for it to appear.
        final File ini = new File(Environment.getExternalStorageDirectory(), ".android/adb_usb.ini");

        new HttpCheckAdbUsbIni(activity).startRequest();
        TestSupport.idleUntil(ini::exists);

        String text = new String(Files.readAllBytes(ini.toPath()), "UTF-8");
        // Everything after the first line must be the served vendors, one per line, each ending in
        // a newline.
        assertEquals("0x2717\n0x18d1\n", text.substring(text.indexOf('\n') + 1));
    }

    @Test
    public void failedRequestGivesItsConnectionBack() throws Exception {
        HttpServer http = backend.server.httpServer();
        http.removeContext(MainServices.ADB_USB_INI_PATH);
        // Replaces the stub's handler for the same path with one that answers 404 and a 9-byte
        // body.
        http.createContext(MainServices.ADB_USB_INI_PATH, exchange -> {
            exchange.sendResponseHeaders(404, 9);
            exchange.getResponseBody().write("not found".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        Field client = OkHttp.class.getDeclaredField("client");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
        // Emptying the pool first means an idle count of one can only come from this request's
        // connection.
        pool.evictAll();

        new HttpCheckAdbUsbIni(Robolectric.buildActivity(Activity.class).setup().get()).startRequest();
        // The connection goes back to the pool only once the failed response has been closed.
        TestSupport.idleUntil(() -> pool.idleConnectionCount() == 1);
    }
}
