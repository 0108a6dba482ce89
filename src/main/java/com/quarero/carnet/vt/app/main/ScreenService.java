/*
 * Started (not bound) background service. On creation it launches a worker thread that checks
 * MobileInfoCache once a second until a non-empty mobile IP appears, then starts the shared
 * transfer Client with that IP and this service. Destroying the service closes the Client and
 * interrupts the worker. An interrupt during a wait makes the worker exit without ever starting
 * the client.
 */
package com.quarero.carnet.vt.app.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.carnet.common.cache.MobileInfoCache;
import com.quarero.lib.transfer.Client;

public class ScreenService extends Service {
    private String tag = "ScreenService";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag,"screen service onCreate");
        ipWaiter = new MobileIpWaiter();
        ipWaiter.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag,"screen service onDestroy");
        Client.getInstance().close();
        if (ipWaiter != null) {
            ipWaiter.interrupt();
            ipWaiter = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service lives only through start and
        // stop calls.
        return null;
    }

    MobileIpWaiter ipWaiter;

    // Polls until the mobile's IP is known, then starts the transfer client
    private class MobileIpWaiter extends Thread {
        @Override
        public void run() {
            // This first read is only logged; the loop below reads the cache again on every pass.
            String mobileIp = MobileInfoCache.getInstance().mobileIp;
            Log.d("ScreenService","mobileIp:"+mobileIp);
            while (true) {
                mobileIp = MobileInfoCache.getInstance().mobileIp;
                if (!TextUtils.isEmpty(mobileIp))
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            Log.d("ScreenService","mobileIp:"+mobileIp);
            Client.getInstance().startClient(mobileIp,ScreenService.this);
        }
    }
}
