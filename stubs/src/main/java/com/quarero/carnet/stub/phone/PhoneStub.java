package com.quarero.carnet.stub.phone;

import com.google.gson.Gson;
import com.quarero.carnet.vt.app.main.control.ConnectConfig;
import com.quarero.carnet.vt.app.main.control.bean.ExceptionBean;
import com.quarero.carnet.vt.app.main.control.bean.FreeSpaceBean;
import com.quarero.carnet.vt.app.main.control.bean.PercentageBean;
import com.quarero.carnet.vt.app.main.control.transfer.TransferControlCodecFactory;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Stands in for the phone app that sends files to this unit over the transfer link (the phone
 * can't be had here). It listens on loopback port 7200 with the app's own frame codec, serves the
 * files of a folder over HTTP on loopback, asks the unit's free space and then offers the files as
 * a FileList of URLs, answers the heartbeat, keeps the unit's Percentage reports, and can send
 * Cancel and Exception.
 */
public class PhoneStub {
    public static final int PORT = 7200;

    private final File folder;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final Gson gson = new Gson();
    private HttpServer http;
    private NioSocketAcceptor acceptor;
    private volatile IoSession session;
    private volatile String[] offered;

    /** Percentage reports from the unit, in arrival order. */
    public final List<PercentageBean> percentages = new CopyOnWriteArrayList<>();

    public PhoneStub(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                exchange.close();
            }
        });
        http.start();

        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransferControlCodecFactory()));
        acceptor.setReuseAddress(true);
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession s) {
                session = s;
            }

            @Override
            public void sessionClosed(IoSession s) {
                if (session == s) session = null;
            }

            @Override
            public void messageReceived(IoSession s, Object message) {
                onMessage((CommunicationData) message);
            }
        });
        acceptor.bind(new InetSocketAddress(loopback, PORT));
    }

    private void onMessage(CommunicationData data) {
        switch (data.type) {
            case ConnectConfig.TYPE_HEARTBEAT:
                if ("alive".equals(data.content)) send(ConnectConfig.TYPE_HEARTBEAT, "ok");
                break;
            case ConnectConfig.TYPE_PERCENTAGE:
                percentages.add(gson.fromJson(data.content, PercentageBean.class));
                break;
            case ConnectConfig.TYPE_FREE_SPACE:
                FreeSpaceBean freeSpace = gson.fromJson(data.content, FreeSpaceBean.class);
                String[] names = offered;
                offered = null;
                if (names != null && freeSpace.freeSpace >= sizeOf(names)) {
                    List<String> urls = new ArrayList<>();
                    String base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
                    for (String name : names) urls.add(base + name);
                    send(ConnectConfig.TYPE_FILE_LIST, gson.toJson(urls));
                }
                break;
        }
    }

    private long sizeOf(String[] names) {
        long size = 0;
        for (String name : names) size += new File(folder, name).length();
        return size;
    }

    public boolean isConnected() {
        IoSession s = session;
        return s != null && s.isConnected();
    }

    /** Asks the unit's free space, then sends the named files of the folder if they fit. */
    public void offer(String... names) {
        offered = names;
        send(ConnectConfig.TYPE_FREE_SPACE, "");
    }

    public void sendCancel() {
        send(ConnectConfig.TYPE_CANCEL, "");
    }

    public void sendException(int code, String description) {
        send(ConnectConfig.TYPE_EXCEPTION, new ExceptionBean(code, description).toJson());
    }

    private void send(String type, String content) {
        IoSession s = session;
        if (s != null) s.write(new CommunicationData(type, content));
    }

    public void stop() {
        if (acceptor != null) acceptor.dispose(true);
        if (http != null) http.stop(0);
    }
}
