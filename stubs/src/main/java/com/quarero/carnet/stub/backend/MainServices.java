/*
 * STAND-IN: replaces the maker's cloud services of the main screen, which can't be had here:
 * vehicle sign-in (HOST_VG), the ad list (HOST_VG_BASE) and the adb_usb.ini vendor list
 * (HOST_MG2). Registered on BackendServer's HttpServer; answers from the ads, tokens and vendor
 * list it holds.
 */
package com.quarero.carnet.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainServices {

    public static final String SIGN_IN_PATH = "/carNet/sc/vg/signIn4Vehicle";
    public static final String AD_LIST_PATH = "/tcn-vg/m/telematics/vg/getAdInfoList";
    public static final String ADB_USB_INI_PATH = "/carNet/sc/mg/adbUsbIni";
    /** Fields of SignIn4VehicleRequest a sign-in must carry. */
    static final String[] REQUIRED = {"newDeviceSeriesNo", "oldDeviceSeriesNo", "identificationCode",
            "solutionProvider", "apkVersion", "avnOsType"};

    /** An ad as the server sends it; times are "yyyy-MM-dd HH:mm:ss", date is its update date. */
    public static class Ad {
        public String id, title, startTime, endTime, status, displayTime, location, adUrl, describe, downloadUrl, date;

        public Ad(String id, String title, String describe, String startTime, String endTime, String status,
                  String location, String date) {
            this.id = id;
            this.title = title;
            this.describe = describe;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.location = location;
            this.date = date;
        }
    }

    /** Issued token -> the device (newDeviceSeriesNo) it was issued to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Ad> ads = new CopyOnWriteArrayList<>();
    private volatile String adbUsbIni = "";
    private final Gson gson = new Gson();

    public MainServices(HttpServer server) {
        server.createContext(SIGN_IN_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                signIn(exchange);
            }
        });
        server.createContext(AD_LIST_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                adList(exchange);
            }
        });
        server.createContext(ADB_USB_INI_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                BackendServer.send(exchange, 200, adbUsbIni.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            }
        });
    }

    public void addAd(Ad ad) {
        ads.add(ad);
    }

    /** The vendor ids adb_usb.ini lists, one per line. */
    public void setAdbUsbVendors(String... vendorIds) {
        StringBuilder ini = new StringBuilder("# ANDROID 3RD PARTY USB VENDOR ID LIST\n");
        for (String id : vendorIds) {
            ini.append(id).append('\n');
        }
        adbUsbIni = ini.toString();
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        JsonObject reply = new JsonObject();
        for (String field : REQUIRED) {
            JsonElement value = request.get(field);
            if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
                reply(exchange, failure(reply, "PARAM_MISSING", field + " is required"));
                return;
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, request.get("newDeviceSeriesNo").getAsString());
        reply.addProperty("returnSuccess", true);
        reply.addProperty("token", token);
        reply(exchange, reply);
    }

    private void adList(HttpExchange exchange) throws IOException {
        JsonElement token = body(exchange).get("token");
        JsonObject reply = new JsonObject();
        if (token == null || token.isJsonNull() || !tokens.containsKey(token.getAsString())) {
            reply(exchange, failure(reply, "TOKEN_INVALID", "unknown token"));
            return;
        }
        reply.addProperty("returnSuccess", true);
        reply.add("adinfoList", gson.toJsonTree(ads));
        reply(exchange, reply);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(in);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject failure(JsonObject reply, String code, String message) {
        reply.addProperty("returnSuccess", false);
        reply.addProperty("returnErrCode", code);
        reply.addProperty("returnErrMsg", message);
        return reply;
    }

    private static void reply(HttpExchange exchange, JsonObject reply) throws IOException {
        BackendServer.send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
