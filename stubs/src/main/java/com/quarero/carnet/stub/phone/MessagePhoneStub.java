/*
 * STAND-IN: replaces the phone app that com.quarero.lib.transfer.Client talks to, which can't be
 * had here. A MINA server on loopback with the same framed codec and heartbeats: it keeps what the
 * car unit sends, acknowledges each message with a Client.RESPONSE_TYPE frame carrying its key,
 * and can send the car unit ad messages and ad files.
 */
package com.quarero.carnet.stub.phone;

import com.quarero.carnet.vt.app.main.control.transfer.TransferControlCodecFactory;
import com.quarero.carnet.vt.app.main.control.transfer.TransferKeepAliveFactory;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.lib.transfer.Client;
import com.quarero.lib.transfer.enums.KEY_ENUM;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagePhoneStub {

    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    /** Messages from the car unit, oldest first. */
    public final List<CommunicationData> received = new CopyOnWriteArrayList<>();
    private volatile IoSession session;

    public MessagePhoneStub() {
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransferControlCodecFactory()));
        acceptor.getFilterChain().addLast("heartbeat", new KeepAliveFilter(new TransferKeepAliveFactory(), IdleStatus.BOTH_IDLE));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession s) {
                session = s;
            }

            @Override
            public void sessionClosed(IoSession s) {
                if (session == s) {
                    session = null;
                }
            }

            @Override
            public void messageReceived(IoSession s, Object message) {
                CommunicationData data = (CommunicationData) message;
                received.add(new CommunicationData(data.type, data.content));
                s.write(new CommunicationData(Client.RESPONSE_TYPE, data.type));
            }
        });
    }

    /** Listens on 127.0.0.1 at the port Client connects to. */
    public void start() throws IOException {
        acceptor.bind(new InetSocketAddress("127.0.0.1", Client.PORT));
    }

    public void stop() {
        acceptor.dispose(true);
    }

    public boolean isConnected() {
        IoSession s = session;
        return s != null && s.isConnected();
    }

    public void sendAdMessage(String message) {
        session.write(new CommunicationData(KEY_ENUM.MOBILE_TO_VT_ADMSG.toString(), message));
    }

    public void sendAdFile(String name, byte[] content) {
        session.write(new CommunicationData(KEY_ENUM.MOBILE_TO_VT_ADFILE + "_" + name, Base64.getEncoder().encodeToString(content)));
    }
}
