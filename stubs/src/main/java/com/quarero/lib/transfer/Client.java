/*
 * STAND-IN: replaces the maker's phone-transfer library (com.quarero.lib.transfer), which is not
 * served. A MINA client to the phone's transfer port over the project's own framed codec
 * (TransferControlCodecFactory, heartbeats by TransferKeepAliveFactory). A message is a frame
 * whose type is its key and whose content is its text; the phone acknowledges each with a
 * RESPONSE_TYPE frame carrying the key. What the phone sends reaches the app as broadcasts.
 */
package com.quarero.lib.transfer;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.TransferControlCodecFactory;
import com.quarero.carnet.vt.app.main.control.transfer.TransferKeepAliveFactory;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.lib.transfer.constants.Constant;
import com.quarero.lib.transfer.enums.KEY_ENUM;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Client {

    private static final String TAG = "TransferClient";
    /** The port the phone's transfer server listens on. */
    public static final int PORT = 7300;
    /** Type of an acknowledgement frame; its content is the key of the message it acknowledges. */
    public static final String RESPONSE_TYPE = "Response";
    public static final String RECEIVE_MESSAGE_ACTION = "com.quarero.carnet.transfer.RECEIVE_MESSAGE_ACTION";
    public static final String RECEIVE_MESSAGE_RESPONSE_ACTION = "com.quarero.carnet.transfer.RECEIVE_MESSAGE_RESPONSE_ACTION";

    private static final Client instance = new Client();

    private Context context;
    private String ip;
    private NioSocketConnector connector;
    private IoSession session;
    /** Messages sent while the link is not up; they go out once it is. */
    private final List<CommunicationData> pending = new ArrayList<>();

    public static Client getInstance() {
        return instance;
    }

    /** Connects to the phone at ip. */
    public synchronized void startClient(String ip, Context context) {
        this.ip = ip;
        this.context = context.getApplicationContext();
        connect();
    }

    /** Sends now when connected; otherwise keeps the message and connects to the last phone, if any. */
    public synchronized void sendMessage(String key, String message) {
        CommunicationData data = new CommunicationData(key, message);
        if (session != null && session.isConnected()) {
            session.write(data);
        } else {
            pending.add(data);
            connect();
        }
    }

    /** Ends the link and drops unsent messages; a later sendMessage connects to the same phone again. */
    public void close() {
        NioSocketConnector old;
        synchronized (this) {
            old = connector;
            connector = null;
            session = null;
            pending.clear();
        }
        if (old != null) {
            old.dispose();
        }
    }

    private void connect() {
        if (ip == null || connector != null) {
            return;
        }
        final NioSocketConnector current = new NioSocketConnector();
        current.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransferControlCodecFactory()));
        KeepAliveFilter kaf = new KeepAliveFilter(new TransferKeepAliveFactory(), IdleStatus.BOTH_IDLE);
        kaf.setRequestInterval(5);
        kaf.setRequestTimeout(10);
        current.getFilterChain().addLast("heartbeat", kaf);
        current.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession s) {
                opened(current, s);
            }

            @Override
            public void sessionClosed(IoSession s) {
                dropped(current);
            }

            @Override
            public void messageReceived(IoSession s, Object message) {
                received((CommunicationData) message);
            }
        });
        connector = current;
        current.connect(new InetSocketAddress(ip, PORT)).addListener(new IoFutureListener<ConnectFuture>() {
            @Override
            public void operationComplete(ConnectFuture future) {
                if (!future.isConnected()) {
                    Log.d(TAG, "connect failed: " + future.getException());
                    dropped(current);
                }
            }
        });
    }

    private synchronized void opened(NioSocketConnector from, IoSession s) {
        if (connector != from) {
            s.closeNow();
            return;
        }
        session = s;
        for (CommunicationData data : pending) {
            s.write(data);
        }
        pending.clear();
    }

    /** Forgets a link that failed or ended; kept messages wait for the next connect. */
    private void dropped(NioSocketConnector from) {
        synchronized (this) {
            if (connector != from) {
                return;
            }
            connector = null;
            session = null;
        }
        from.dispose();
    }

    private void received(CommunicationData data) {
        Intent intent;
        if (RESPONSE_TYPE.equals(data.type)) {
            intent = new Intent(RECEIVE_MESSAGE_RESPONSE_ACTION).putExtra("key", data.content);
        } else {
            String message = data.content;
            String filePrefix = KEY_ENUM.MOBILE_TO_VT_ADFILE.toString() + "_";
            if (data.type.startsWith(filePrefix)) {
                message = saveFile(data.type.substring(filePrefix.length()), data.content);
                if (message == null) {
                    return;
                }
            }
            intent = new Intent(RECEIVE_MESSAGE_ACTION).putExtra("key", data.type).putExtra("message", message);
        }
        Context ctx;
        synchronized (this) {
            ctx = context;
        }
        ctx.sendBroadcast(intent.setPackage(ctx.getPackageName()));
    }

    /** Stores a file the phone sent (content in Base64) under SAVE_FILE_PATH; returns its path, or null. */
    private static String saveFile(String name, String base64) {
        File file = new File(Constant.SAVE_FILE_PATH, name);
        if (name.isEmpty() || name.equals("..") || !file.getName().equals(name)) {
            Log.e(TAG, "bad file name: " + name);
            return null;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
            return file.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "file " + name + " not saved: " + e);
            return null;
        }
    }
}
