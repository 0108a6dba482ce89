/*
 * Defines the heartbeat messages for MINA's KeepAliveFilter: a request is a CommunicationData of
 * type Heartbeat with content alive, and a response has content ok. The filter calls getRequest
 * when the session idles, answers received requests with getResponse, and uses isRequest and
 * isResponse to recognise both.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * @Description 心跳包
 */
public class TransferKeepAliveFactory implements KeepAliveMessageFactory {

    private static final String TAG = "TransferKeepAlive";
    private static final String HEARTBEAT_TYPE = "Heartbeat";
    private static final String ALIVE_CONTENT = "alive";
    private static final String OK_CONTENT = "ok";

    @Override
    public boolean isRequest(IoSession session, Object message) {
        Log.d(TAG, "isRequest message: " + message.toString());
        if (message instanceof CommunicationData) {
            CommunicationData data = (CommunicationData) message;
            // Decoded messages always carry non-null type and content, since the decoder builds
            // both from byte arrays, so these equals calls run directly on them.
            if (data.type.equals(HEARTBEAT_TYPE)) {
                return data.content.equals(ALIVE_CONTENT);
            }
        }
        return false;
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        Log.d(TAG, "isResponse message: " + message.toString());
        if(message instanceof CommunicationData){
            CommunicationData data = (CommunicationData)message;
            if (data.type.equals(HEARTBEAT_TYPE)) {
                return data.content.equals(OK_CONTENT);
            }
        }
        return false;
    }

    @Override
    public Object getRequest(IoSession session) {
        Log.d(TAG, "getRequest");
        return new CommunicationData(HEARTBEAT_TYPE, ALIVE_CONTENT);
    }

    @Override
    public Object getResponse(IoSession session, Object message) {
        Log.d(TAG, "getResponse message: " + message.toString());
        // The reply ignores the request's content; every heartbeat request gets the same ok
        // response.
        return new CommunicationData(HEARTBEAT_TYPE, OK_CONTENT);
    }
}
