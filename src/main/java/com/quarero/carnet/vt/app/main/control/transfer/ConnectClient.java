/*
 * Keeps a TCP client connection to port 7200 of the server address given by WifiUtils, using
 * Apache MINA with the transfer codec and a heartbeat filter. The constructor starts a
 * ConnectThread that builds the connector and runs reconnectLoop until a session exists or stop is
 * requested. When a session closes, the handler listener runs reconnectLoop again on a new thread.
 * Session events go to the IConnectListener, and sendMsg writes through the last session the
 * thread obtained. closeConnectThread sets the shared stopped flag and disposes the connector,
 * which ends any retry loop.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.content.Context;
import android.util.Log;

import com.quarero.carnet.common.util.WifiUtils;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * @Description ConnectClient
 */
public class ConnectClient {

    private static final String TAG = "ConnectClient";
    private Context context;

    private ConnectThread connectThread;
    private IConnectListener connectListener;
    /**
     * Read by reconnectLoop on the connect and reconnect threads and written by closeConnectThread
     * on the caller's thread, so it is volatile for visibility across threads.
     */
    private volatile boolean stopped = false;


    /**
     * Connecting begins at once, so events that fire before setCommunicationListener is called
     * find no listener and are not reported.
     */
    public ConnectClient(Context context) {
        this.context = context;
        stopped = false;
        connectThread = new ConnectThread();
        connectThread.start();
    }

    public void setCommunicationListener(IConnectListener listener) {
        connectListener = listener;
    }

    /**
     * Bridges TransferControlHandler callbacks to connectListener; these run on MINA I/O threads,
     * not on the thread that created the client.
     */
    private TransferControlHandler.HandlerListener handlerListener = new TransferControlHandler.HandlerListener() {
        @Override
        public void sessionCreated(IoSession session) {
            Log.d(TAG, "ConnectThread sessionCreated");
        }

        @Override
        public void sessionOpened(IoSession session) {
            if (connectListener != null) {
                connectListener.onConnected();
                Log.d(TAG, "ConnectThread sessionOpened");
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            if (connectListener != null) {
                connectListener.onDisConnect();
                Log.d(TAG, "ConnectThread sessionClosed");
            }
            // Reconnecting runs on a thread of its own, so this I/O callback thread is not held in
            // reconnectLoop's connect waits and sleeps until a new session is made or the client
            // is stopped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectThread.reconnectLoop();
                }
            }).start();
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus idleStatus) {

        }

        @Override
        public void messageReceived(IoSession session, CommunicationData data) {
            if (connectListener != null) {
                connectListener.onReceiveMsg(data);
            }
        }

        @Override
        public void messageSent(IoSession session, CommunicationData data) {

        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            if (connectListener != null) {
                connectListener.onException(cause);
                Log.d(TAG, "ConnectThread exceptionCaught: " + cause
                        + " session: " + session);
            }
        }
    };

    /**
     * A message is silently dropped when no connected session exists, for example while
     * reconnectLoop is still retrying.
     */
    public void sendMsg(CommunicationData data) {
        connectThread.send(data);
    }

    /**
     * The interrupt cuts short the 5-second sleep in reconnectLoop so the loop re-checks stopped;
     * nulling the connector makes any later connect return true at once.
     */
    public void closeConnectThread() {
        stopped = true;
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread.disconnect();
        }
    }

    private class ConnectThread extends Thread {

        private NioSocketConnector connector;
        private IoSession session;

        @Override
        public void run() {
            super.run();
            connector = new NioSocketConnector();
            TransferControlHandler handler = new TransferControlHandler();
            handler.setHandlerListener(handlerListener);
            connector.setHandler(handler);
            // The codec goes before the heartbeat filter, so incoming bytes are already
            // CommunicationData when TransferKeepAliveFactory inspects them, and outgoing
            // heartbeat objects still pass through the encoder.
            connector.getFilterChain().addLast(
                    "codec",
                    new ProtocolCodecFilter(
                            new TransferControlCodecFactory()));

            // A heartbeat request goes out after 5 seconds with no traffic in either direction,
            // and a response is awaited for up to 10 seconds, well inside the server's 16-second
            // idle limit.
            KeepAliveFilter kaf = new KeepAliveFilter(
                    new TransferKeepAliveFactory(), IdleStatus.BOTH_IDLE);
            kaf.setRequestInterval(5);
			kaf.setRequestTimeout(10);
            connector.getFilterChain().addLast("heartbeat", kaf);

            reconnectLoop();
        }

        /**
         * Retries every 5 seconds until connect succeeds or stopped is set; the sleep also follows
         * a successful attempt, so the caller returns about 5 seconds after the session is made.
         */
        public void reconnectLoop() {
            boolean result = false;
            while (!result && !stopped) {
                result = connect();
                Log.d(TAG, "reConnect");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * connect to remote server
         */
        private boolean connect() {
            // A null connector means disconnect has run, so true here ends reconnectLoop rather
            // than signalling a session.
            if (connector == null) {
                Log.e(TAG, "connect connector is null.");
                return true; // finish
            }
            boolean result = false;
            String ip = WifiUtils.getInstance(context).getServerIPAddress();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, 7200);
            ConnectFuture conFuture = null;
            try {
                conFuture = connector.connect(inetSocketAddress);
                // Blocks until the attempt completes; on a failed attempt getSession throws, and
                // the catch turns that into a false result.
                conFuture.awaitUninterruptibly();
                session = conFuture.getSession();
                Log.d(TAG, "connect ioSession: " + session);
                result = session != null;
            } catch (Exception e) {
                Log.e(TAG, "connect exception: " + e.toString());
                return result;
            }
            return result;
        }

        public void disconnect() {
            if (connector != null) {
                connector.dispose();
                connector = null;
                Log.d(TAG, "ConnectThread disConnect");
            }
        }

        public void send(CommunicationData msg) {
            if (session != null && session.isConnected()) {
                session.write(msg);
            }
        }

    }

}
