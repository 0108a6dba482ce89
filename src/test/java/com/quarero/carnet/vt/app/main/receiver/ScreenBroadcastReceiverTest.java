/*
 * Exercises the transfer-link receivers against a phone test double that is started before each
 * test. setUp points the mobile address cache at loopback before it creates ScreenService.
 * tearDown destroys the service, clears that address, then stops the phone. One case follows a
 * mirror-success broadcast out to the phone and back as an acknowledgement broadcast, then
 * disconnects. The other sends an ad list and an ad file from the phone and checks that both are
 * stored.
 */
package com.quarero.carnet.vt.app.main.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.carnet.stub.phone.MessagePhoneStub;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.main.ScreenService;
import com.quarero.lib.transfer.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The receivers of the transfer link, with ScreenService connecting to the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastReceiverTest {

    private MessagePhoneStub phone;
    private ServiceController<ScreenService> service;

    @Before
    public void setUp() throws Exception {
        phone = new MessagePhoneStub();
        phone.start();
        // Set before the service is created, so the service has the loopback address when it
        // reaches for the phone.
        MobileInfoCache.getInstance().mobileIp = "127.0.0.1";
        service = Robolectric.buildService(ScreenService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        MobileInfoCache.getInstance().mobileIp = null;
        phone.stop();
    }

    @Test
    public void mirrorSuccessSendsSignToPhoneAndItsAcknowledgementComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast receiver fills this list and the waiting loop reads it. A copy-on-write
        // list lets both use it without locking.
        final List<String> acknowledged = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                acknowledged.add(intent.getStringExtra("key"));
            }
        }, new IntentFilter(Client.RECEIVE_MESSAGE_RESPONSE_ACTION));
        // The phone must receive this stored JSON verbatim as the sign message's content, as the
        // assertion below checks.
        SPUtils.getInstance("carnet").put("vt_message", "{\"apkVersion\":\"3.11.200921\"}");

        app.sendBroadcast(new Intent(MobileInfoCache.MIRROR_SUCCESS_ACTION));
        // The key extra of the acknowledgement broadcast names the message type the phone
        // answered.
        TestSupport.idleUntil(() -> acknowledged.contains("CAR_SIGN"));
        assertEquals("CAR_SIGN", phone.received.get(0).type);
        assertEquals("{\"apkVersion\":\"3.11.200921\"}", phone.received.get(0).content);

        app.sendBroadcast(new Intent(MobileInfoCache.MIRROR_DISCONNECT_ACTION));
        // The disconnect broadcast must drop the link, and the test ends once the phone sees it
        // closed.
        TestSupport.idleUntil(() -> !phone.isConnected());
    }

    @Test
    public void adMessageAndAdFileFromPhoneAreStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the main screen registers it once the network is up.
        app.registerReceiver(new VtAdInfoReceiver(), new IntentFilter(Client.RECEIVE_MESSAGE_ACTION));
        // Nothing can be sent until the service's link to the phone is up.
        TestSupport.idleUntil(phone::isConnected);

        final String adJson = "[{\"mediaSource\":\"ad1.png\",\"mediaType\":\"image\",\"duration\":5}]";
        phone.sendAdMessage(adJson);
        // The receiver saves the ad JSON unchanged in the default preferences under this key.
        TestSupport.idleUntil(() -> adJson.equals(SPUtils.getInstance().getString("vt_ad_sp_key")));

        // Six arbitrary bytes. Only the length of the saved file under the vtAdFile folder is
        // checked.
        phone.sendAdFile("ad1.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1});
        final File stored = new File(app.getFilesDir(), "vtAdFile/ad1.png");
        TestSupport.idleUntil(stored::exists);
        assertEquals(6, Files.readAllBytes(stored.toPath()).length);
    }
}
