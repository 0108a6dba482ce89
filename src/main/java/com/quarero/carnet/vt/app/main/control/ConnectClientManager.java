/*
 * Singleton bridge between a ConnectClient and one outside IConnectListener. start creates the
 * client and registers this object as its listener. Every callback updates
 * ConnectConfig.isClientConnected where relevant and is then forwarded. Outgoing beans are turned
 * into JSON and wrapped in CommunicationData with a type tag from ConnectConfig. sendData silently
 * drops messages while no client exists. A FreeSpace message from the peer is answered with the
 * device's free and total space.
 */
package com.quarero.carnet.vt.app.main.control;

import android.content.Context;
import android.util.Log;

import com.quarero.carnet.vt.app.main.control.bean.ExceptionBean;
import com.quarero.carnet.vt.app.main.control.bean.FreeSpaceBean;
import com.quarero.carnet.vt.app.main.control.bean.PercentageBean;
import com.quarero.carnet.vt.app.main.control.transfer.ConnectClient;
import com.quarero.carnet.vt.app.main.control.transfer.IConnectListener;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.carnet.vt.app.main.utils.FileUtils;

public class ConnectClientManager implements IConnectListener {
    private static final String tag = "ConnectClientManager";

    private static ConnectClientManager instance;
    private Context context;
    private ConnectClient client;
    private IConnectListener connectListener;
    private volatile Thread heartbeatThread;
    private volatile boolean heartbeatRunning;

    private ConnectClientManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context given on the first call is kept; later contexts are ignored.
     */
    public static ConnectClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectClientManager(context);
        }
        return instance;
    }

    /**
     * Returns true only when it created a client. After stop clears the field, a later start
     * creates a fresh one.
     */
    public boolean start() {
        if (client == null) {
            client = new ConnectClient(context);
            client.setCommunicationListener(this);
            return true;
        } else {
            return false;
        }
    }

    public void stop() {
        if (client != null) {
            client.closeConnectThread();
            client = null;
        }
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * A new heartbeat thread starts only if none is alive or stopHeartbeat let go of it. It sends
     * the same "alive" message every 5 seconds while heartbeatRunning is true and it is still the
     * current heartbeat thread.
     */
    public void startHeartbeat() {
        if (heartbeatThread == null || !heartbeatThread.isAlive()) {
            heartbeatRunning = true;
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One message object is built once and resent on every pass of the loop.
                    CommunicationData data = new CommunicationData(ConnectConfig.TYPE_HEARTBEAT, "alive");
                    while (heartbeatRunning && heartbeatThread == Thread.currentThread()) {
                        sendData(data);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            heartbeatThread.start();
        }
    }

    /**
     * Only affects a thread that is still alive. Clearing the flag and letting go of the thread is
     * what ends the loop, so a startHeartbeat right after starts a new one.
     */
    public void stopHeartbeat() {
        if (heartbeatThread != null && heartbeatThread.isAlive()) {
            heartbeatThread.interrupt();
            heartbeatRunning = false;
            heartbeatThread = null;
        }
    }

    public void sendDownloadPercentage(PercentageBean percentage) {
        String data = percentage.toJson();
        sendData(new CommunicationData(ConnectConfig.TYPE_PERCENTAGE, data));
    }

    public void sendVehicleSpace(FreeSpaceBean vehicleSpace) {
        String data = vehicleSpace.toJson();
        sendData(new CommunicationData(ConnectConfig.TYPE_FREE_SPACE, data));
    }

    public void sendException(ExceptionBean exception) {
        String data = exception.toJson();
        sendData(new CommunicationData(ConnectConfig.TYPE_EXCEPTION, data));
    }

    private void sendData(CommunicationData data) {
        try {
            // Send failures are only logged, so a failure does not stop the heartbeat loop or
            // reach the caller.
            if (client != null) client.sendMsg(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "sendMsg Exception " + e.toString());
        }
    }

    @Override
    public void onConnected() {
        ConnectConfig.isClientConnected = true;
        if (connectListener != null) {
            connectListener.onConnected();
        }
    }

    @Override
    public void onDisConnect() {
        ConnectConfig.isClientConnected = false;
        if (connectListener != null) {
            connectListener.onDisConnect();
        }
    }

    @Override
    public void onReceiveMsg(CommunicationData data) {
        // The outside listener sees every message, including null, before the FreeSpace reply
        // below.
        if (connectListener != null) connectListener.onReceiveMsg(data);
        if (data == null) {
            return;
        }
        if (ConnectConfig.TYPE_FREE_SPACE.equals(data.type)) {
            // FileUtils.deviceSpace fills index 0 and 1, passed as free and total space. No reply
            // is sent when it returns false.
            long[] space = new long[2];
            if (FileUtils.deviceSpace(space)) {
                sendVehicleSpace(new FreeSpaceBean(space[0], space[1]));
            }
        }
    }

    @Override
    public void onException(Throwable e) {
        if (this.connectListener != null) {
            this.connectListener.onException(e);
        }
    }
}
