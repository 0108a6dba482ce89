/*
 * Accepts MINA connections on port 7200 with the transfer codec and reports session events to an
 * IConnectListener. The constructor starts an AcceptThread that configures and binds the acceptor,
 * and sessions idle in both directions for 16 seconds are closed. The session field holds a single
 * session, replaced whenever a session opens, receives or sends, and sendMsg and getServerIp use
 * that one. closeConnectThread unbinds and disposes the acceptor.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * @Description ConnectServer
 */
public class ConnectServer {

    private static final String TAG = "ConnectServer";

    private AcceptThread acceptThread;
    private IConnectListener connectListener;
    /**
     * Set from MINA I/O callbacks and read by callers of sendMsg and getServerIp; it is not
     * cleared on close, so isConnected is what tells a dead session apart.
     */
    private IoSession session;

    public ConnectServer() {
        Log.d(TAG, "ConnectServer");
        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    public void setCommunicationListener(IConnectListener listener) {
        connectListener = listener;
    }

    private TransferControlHandler.HandlerListener handlerListener = new TransferControlHandler.HandlerListener() {
        @Override
        public void sessionCreated(IoSession session) {

        }

        @Override
        public void sessionOpened(IoSession session) {
            ConnectServer.this.session = session;
            if (connectListener != null) {
                connectListener.onConnected();
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            if (connectListener != null) {
                connectListener.onDisConnect();
            }
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) {
            // Only both-direction idleness, set to 16 seconds below, closes the session;
            // closeOnFlush sends queued writes first.
            if (session.isBothIdle()) {
                session.closeOnFlush();
                Log.d(TAG, "ConnectServer sessionIdle: " + status.toString());
            }
        }

        @Override
        public void messageReceived(IoSession session, CommunicationData data) {
            // Receiving or sending retargets sendMsg to this session, so with several clients,
            // writes go to whichever one was active last.
            ConnectServer.this.session = session;
            if (connectListener != null) {
                connectListener.onReceiveMsg(data);
            }
        }

        @Override
        public void messageSent(IoSession session, CommunicationData data) {
            ConnectServer.this.session = session;
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            if (connectListener != null) {
                connectListener.onException(cause);
            }
        }
    };

    /**
     * If run has not yet created the acceptor, closeAcceptor finds it null and does nothing to it.
     */
    public void closeConnectThread() {
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread.closeAcceptor();
        }
    }

    public void sendMsg(CommunicationData data) {
        if (session != null && session.isConnected()) {
            session.write(data);
        }
    }

    /**
     * Returns the local IP address of the current session, or null without a connected session.
     */
    public String getServerIp() {
        if (session != null && session.isConnected()) {
            // The local address of the accepted socket is the interface the client reached, that
            // is, the server IP as the client sees it.
            InetSocketAddress inetSocketAddress = (InetSocketAddress) session.getLocalAddress();
            String ip = inetSocketAddress.getAddress().getHostAddress();
            return ip;
        }
        return null;
    }

    private class AcceptThread extends Thread {

        NioSocketAcceptor acceptor;

        public AcceptThread() {
        }

        @Override
        public void run() {
            super.run();
            try {
                Log.d(TAG, "ConnectServer ConnectThread run begin");
                acceptor = new NioSocketAcceptor();
                TransferControlHandler handler = new TransferControlHandler();
                handler.setHandlerListener(handlerListener);
                acceptor.setHandler(handler);
                acceptor.getFilterChain().addLast(
                        "codec",
                        new ProtocolCodecFilter(
                                new TransferControlCodecFactory()));
                // 16 seconds leaves room for the client heartbeat, which is sent after 5 idle
                // seconds, so a live client is not dropped.
                acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 16);
                // Address reuse on the sessions and on the listening socket lets port 7200 be
                // bound again soon after an earlier acceptor was closed.
                acceptor.getSessionConfig().setReuseAddress(true);
                acceptor.setReuseAddress(true);
                acceptor.bind(new InetSocketAddress(7200));
                Log.d(TAG, "ConnectServer ConnectThread bind");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "ConnectServer exception: " + e.getMessage());
            }
        }

        /**
         * Unbind stops listening before dispose releases the acceptor's threads and resources.
         */
        public void closeAcceptor() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
                Log.d(TAG, "ConnectServer ConnectThread unbind");
            }
        }
    }


}
