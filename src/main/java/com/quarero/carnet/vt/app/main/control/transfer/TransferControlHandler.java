/*
 * Adapts MINA's IoHandler callbacks to the narrower HandlerListener, logging each event and
 * forwarding it only when a listener is set. Messages are passed on as CommunicationData, or as
 * null when the object is of another type, so listeners never cast. ConnectClient and
 * ConnectServer each install one handler with their own listener.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * @Description TransferControlHandler
 */
public class TransferControlHandler extends IoHandlerAdapter {

    private static final String TAG = "TransferControl";
    /**
     * Events that arrive before setHandlerListener is called are logged but otherwise dropped.
     */
    private HandlerListener listener;

    public void setHandlerListener(HandlerListener listener) {
        this.listener = listener;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        Log.d(TAG, "sessionCreated");
        if (listener != null) {
            listener.sessionCreated(session);
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        // 第一次打开连接
        Log.d(TAG, "sessionOpened");
        if (listener != null) {
            listener.sessionOpened(session);
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        Log.d(TAG, "sessionClosed");
        if (listener != null) {
            listener.sessionClosed(session);
        }
    }

    /**
     * Idle events depend on the idle times set on the session; the server sets BOTH_IDLE to 16
     * seconds.
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        Log.d(TAG, "sessionIdle status: " + status.toString());
        if (listener != null) {
            listener.sessionIdle(session, status);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        Log.d(TAG, "exceptionCaught cause: " + cause);
        if (listener != null) {
            listener.exceptionCaught(session, cause);
        }
    }

    /**
     * 当接收到数据时触发
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Log.d(TAG, "messageReceived message: " + message.toString());
        if (listener != null) {
            // Anything that is not a CommunicationData reaches the listener as null; with the
            // transfer codec in the chain, decoded messages are always CommunicationData.
            CommunicationData data = null;
            if (message instanceof CommunicationData) {
                data = (CommunicationData) message;
            }
            listener.messageReceived(session, data);
        }
    }

    /**
     * 当发送数据完成时触发
     */
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        Log.d(TAG, "messageSent message: " + message.toString());
        if (listener != null) {
            // Same narrowing as in messageReceived: a written object of another type is reported
            // as null.
            CommunicationData data = null;
            if (message instanceof CommunicationData) {
                data = (CommunicationData) message;
            }
            listener.messageSent(session, data);
        }
    }

    /**
     * Mirrors IoHandler but with typed messages and no checked exceptions, so implementations need
     * no throws clauses.
     */
    public interface HandlerListener {

        void sessionCreated(IoSession session);

        void sessionOpened(IoSession session);

        void sessionClosed(IoSession session);

        void sessionIdle(IoSession session, IdleStatus status);

        void exceptionCaught(IoSession session, Throwable cause);

        void messageReceived(IoSession session, CommunicationData data);

        void messageSent(IoSession session, CommunicationData data);
    }
}
