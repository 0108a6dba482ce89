/*
 * STAND-IN: replaces the maker's cloud (upgrade server), which can't be had here. A small HTTP
 * server on this machine built on the JDK's com.sun.net.httpserver; assets/carnet.json points the
 * app's hosts at it. It answers from the data it holds and the request, never with canned replies.
 */
package com.quarero.carnet.stub.backend;

import com.google.gson.JsonObject;
import com.quarero.carnet.vt.upgrade.Md5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    public static final String UPGRADE_PATH = "/carNet/sc/mg/upgradeApp";
    public static final String DOWNLOAD_PATH = "/download/";

    /** The release the upgrade server offers: an APK file and what is said of it. */
    public static class Release {
        public final String pkgName;
        public final int versionCode;
        public final String versionName;
        public final String comments;
        public final boolean force;
        public final File apk;

        public Release(String pkgName, int versionCode, String versionName, String comments, boolean force, File apk) {
            this.pkgName = pkgName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.comments = comments;
            this.force = force;
            this.apk = apk;
        }
    }

    private final HttpServer server;
    private volatile Release release;
    public final MainServices mainServices;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(UPGRADE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upgrade(exchange);
            }
        });
        server.createContext(DOWNLOAD_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                download(exchange);
            }
        });
        mainServices = new MainServices(server);
    }

    public HttpServer httpServer() {
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upgrade(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject reply = new JsonObject();
        Release current = release;
        int callerCode;
        try {
            callerCode = Integer.parseInt(query.get("versionCode"));
        } catch (NumberFormatException e) {
            callerCode = -1;
        }
        if (callerCode < 0 || query.get("pkgName") == null) {
            reply.addProperty("returnSuccess", false);
            reply.addProperty("message", "pkgName and versionCode are required");
        } else if (current == null || !current.pkgName.equals(query.get("pkgName"))) {
            reply.addProperty("returnSuccess", false);
            reply.addProperty("message", "no release for " + query.get("pkgName"));
        } else {
            reply.addProperty("returnSuccess", true);
            reply.addProperty("upgrade", current.versionCode > callerCode);
            reply.addProperty("versionCode", current.versionCode);
            reply.addProperty("versionName", current.versionName);
            reply.addProperty("comments", current.comments);
            reply.addProperty("force", current.force);
            reply.addProperty("size", current.apk.length());
            reply.addProperty("md5", Md5Util.getFileMD5(current.apk));
            reply.addProperty("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + DOWNLOAD_PATH + current.apk.getName());
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void download(HttpExchange exchange) throws IOException {
        Release current = release;
        String name = exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length());
        if (current == null || !current.apk.getName().equals(name) || !current.apk.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        send(exchange, 200, Files.readAllBytes(current.apk.toPath()), "application/vnd.android.package-archive");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Runs the backend on the port of assets/carnet.json: BackendServer [port [apk versionCode versionName comments]]. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 18480);
        if (args.length > 4) {
            backend.setRelease(new Release("com.quarero.carnet.vt", Integer.parseInt(args[2]), args[3], args[4], false, new File(args[1])));
        }
        backend.start();
        System.out.println("backend listening on 127.0.0.1:" + backend.getPort());
    }
}
