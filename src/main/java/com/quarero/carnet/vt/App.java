/*
 * Application entry that, before any activity starts, creates the notification channel, installs
 * the crash handler, and calls the init methods of Utils, NetworkMgr and TimaConfig.
 */
package com.quarero.carnet.vt;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.Utils;
import com.quarero.carnet.common.util.NetworkMgr;
import com.quarero.carnet.vt.app.main.config.TimaConfig;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initNotificationChannel();
        // Installed before the later init calls, so an uncaught exception thrown by any of them
        // already goes to a crash file.
        new ApplicationCrashHandler().init(this);
        Utils.init(this);
        NetworkMgr.init(this);
        TimaConfig.init(getApplicationContext());
    }

    private void initNotificationChannel(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);//获取通知管理器
        String channelId = "com.quarero.carnet.vt";
        // Notification channels exist only from API 26; on older releases no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);//初始化channel
            if (manager != null) {
                manager.createNotificationChannel(channel);//创建通知渠道
            }
        }
    }
}
