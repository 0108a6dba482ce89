package com.quarero.carnet.stub.wam;

import com.quarero.carnet.mr.a.jni.WamJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for libwam.so, the native mirroring library behind WamJni's native methods, and for
 * the Android phone and the transport (Wi-Fi or USB/adb) behind it; none of them can be had.
 * A Robolectric shadow (test class path: stubs/src/test/java, robolectric.properties names it).
 * Per session type it plays the phone: type 3 (Wi-Fi) announces the phone that joined
 * (AWAIO with its ip, CUBCO for its control channel, AWSDA), type 1 (USB) has mr.dat copied by
 * WamJni.onFetchData and goes CUDON, CUBCO, CUBPA, CUAPR, then on CUAPD pushes the APK the app
 * copied (CUATB..CUALE, CUATF when it is missing) and announces the phone. Both then answer
 * CWACO with AWSCO, the head unit's AWSPA with the phone's, CWAAB with SWSAS, and stream on
 * CWASB: getData hands the H.264 Annex-B access units of the file named by the system property
 * "wam.stream", each followed by the 10-byte trailer (8-byte little-endian pts in microseconds,
 * 2 bytes: 1 for parameter sets, then 0). The phone is described by "wam.phone"
 * ("w:..;h:..;sdk:..;brand:..;model:..;") and "wam.phone.ip" (default: loopback).
 * Every command and control packet the app sends is recorded.
 */
@Implements(value = WamJni.class, isInAndroidSdk = false)
public class ShadowWamJni {
    public static final String STREAM_PROPERTY = "wam.stream";
    public static final String PHONE_PROPERTY = "wam.phone";
    public static final String PHONE_IP_PROPERTY = "wam.phone.ip";
    private static final String DEFAULT_PHONE = "w:720;h:1280;sdk:28;brand:Generic;model:StandInPhone;";
    private static final int PHONE_PORT = 8686;
    private static final long FRAME_INTERVAL_MS = 40;

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();
    private static volatile Session last;

    @RealObject
    private WamJni realJni;

    /** The session most recently created. */
    public static Session lastSession() {
        return last;
    }

    @Implementation
    protected int create(int type) {
        int handle = handles.incrementAndGet();
        last = new Session(realJni, type);
        sessions.put(handle, last);
        return handle;
    }

    @Implementation
    protected void start(int handle) {
        Session s = sessions.get(handle);
        if (s != null) s.start();
    }

    @Implementation
    protected void stop(int handle) {
        Session s = sessions.get(handle);
        if (s != null) s.stopped = true;
    }

    @Implementation
    protected void destroy(int handle) {
        Session s = sessions.remove(handle);
        if (s != null) s.stopped = true;
    }

    /** Waits up to 50 ms for the next command; 0 when none came or the session is gone. */
    @Implementation
    protected int getCmd(int handle, byte[] cmd) {
        Session s = sessions.get(handle);
        try {
            if (s == null || s.stopped) {
                Thread.sleep(20);
                return 0;
            }
            String next = s.toApp.poll(50, TimeUnit.MILLISECONDS);
            if (next == null) return 0;
            byte[] b = next.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, cmd, 0, b.length);
            return b.length;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    /** The next access unit plus trailer, paced at 25 per second while mirroring; else 0. */
    @Implementation
    protected int getData(int handle, byte[] data) {
        Session s = sessions.get(handle);
        try {
            if (s == null || s.stopped || !s.streaming || s.units.isEmpty()) {
                Thread.sleep(20);
                return 0;
            }
            Thread.sleep(FRAME_INTERVAL_MS);
            return s.nextUnit(data);
        } catch (InterruptedException e) {
            return 0;
        }
    }

    @Implementation
    protected void sendCmd(int handle, byte[] data, int len) {
        Session s = sessions.get(handle);
        if (s != null) s.onCommand(new String(data, 0, len, StandardCharsets.UTF_8));
    }

    @Implementation
    protected void sendData(int handle, byte[] data, int len, long pts, int config) {
        Session s = sessions.get(handle);
        if (s != null) s.dataFromApp.add(copy(data, len));
    }

    @Implementation
    protected void sendCtrl(int handle, byte[] data, int len) {
        Session s = sessions.get(handle);
        if (s != null) s.controls.add(copy(data, len));
    }

    private static byte[] copy(byte[] data, int len) {
        byte[] b = new byte[len];
        System.arraycopy(data, 0, b, 0, len);
        return b;
    }

    /** One session: the phone's side of the protocol and what the app sent to it. */
    public static class Session {
        public final int type;
        /** Commands the app sent, as text ("action:CWACO;ip:..;port:..;"). */
        public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        /** Control packets (touches, keys) the app sent. */
        public final List<byte[]> controls = Collections.synchronizedList(new ArrayList<byte[]>());
        /** Encoded screen data the app sent (the phone-side sender). */
        public final List<byte[]> dataFromApp = Collections.synchronizedList(new ArrayList<byte[]>());
        /** The bitrate ratio of the last CWAMR. */
        public volatile int rate;
        final BlockingQueue<String> toApp = new LinkedBlockingQueue<>();
        final List<byte[]> units = new ArrayList<>();
        volatile boolean streaming;
        volatile boolean stopped;
        private final WamJni jni;
        private final String ip;
        private int nextUnit;
        private long pts;

        Session(WamJni jni, int type) {
            this.jni = jni;
            this.type = type;
            ip = System.getProperty(PHONE_IP_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress());
        }

        void start() {
            if (type == 3) {
                reply("AWAIO", "ip:" + ip + ";");
                reply("CUBCO", null);
                announce();
            } else if (type == 1) {
                reply("CUDON", null);
                // The bin pushed to the phone comes from the app's assets by way of onFetchData.
                String dir = jni.onFetchData(1, 0, 0);
                if (new File(dir, "mr.dat").isFile()) {
                    reply("CUBCO", null);
                    reply("CUBPA", null);
                    reply("CUAPR", null);
                }
            }
        }

        /** The phone offers itself for mirroring. */
        private void announce() {
            String phone = phone();
            reply("AWSDA", "name:" + value(phone, "model") + ";ip:" + ip + ";port:" + PHONE_PORT
                    + ";sdk:" + value(phone, "sdk") + ";manu:" + value(phone, "brand")
                    + ";model:" + value(phone, "model") + ";");
        }

        void onCommand(String cmd) {
            commands.add(cmd);
            String name = value(cmd, "action");
            if ("CWACO".equals(name)) {
                reply(ip.equals(value(cmd, "ip")) ? "AWSCO" : "AWSIF", null);
            } else if ("AWSPA".equals(name)) {
                reply("AWSPA", phone());
            } else if ("CWAAB".equals(name)) {
                reply("SWSAS", null);
            } else if ("CWASB".equals(name)) {
                loadStream();
                streaming = true;
            } else if ("CWASE".equals(name) || "CWADI".equals(name)) {
                streaming = false;
            } else if ("CWAMR".equals(name) || "CWARR".equals(name)) {
                if ("CWAMR".equals(name)) rate = Integer.parseInt(value(cmd, "rate"));
                synchronized (units) {
                    nextUnit = 0;
                }
            } else if ("CWAMS".equals(name)) {
                reply("SWSMS", "screen:1;");
            } else if ("CWADR".equals(name)) {
                announce();
            } else if ("CUAPD".equals(name)) {
                pushApk();
            }
        }

        /** Sends the APK the app copied to the phone, installs and launches it. */
        private void pushApk() {
            File apk = new File(jni.mCachePath, "timastar.apk");
            reply("CUATB", null);
            if (!apk.isFile()) {
                reply("CUATF", null);
                return;
            }
            reply("CUATP", "percent:100;");
            reply("CUATE", null);
            reply("CUAIB", null);
            reply("CUAIE", null);
            reply("CUALB", null);
            reply("CUALE", null);
            announce();
        }

        private void reply(String action, String params) {
            toApp.add("action:" + action + ";" + (params == null ? "" : params));
        }

        private static String phone() {
            return System.getProperty(PHONE_PROPERTY, DEFAULT_PHONE);
        }

        private static String value(String text, String key) {
            for (String pair : text.split(";")) {
                String[] kv = pair.split(":", 2);
                if (kv.length == 2 && kv[0].equals(key)) return kv[1];
            }
            return "";
        }

        /** Splits the stream file into access units: the parameter sets, then one per picture. */
        private void loadStream() {
            String path = System.getProperty(STREAM_PROPERTY);
            if (path == null) return;
            byte[] s;
            try {
                s = Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                return;
            }
            List<byte[]> found = new ArrayList<>();
            ByteArrayOutputStream unit = new ByteArrayOutputStream();
            boolean params = false;
            int i = startCode(s, 0);
            while (i >= 0 && i < s.length) {
                int end = startCode(s, i);
                int nalEnd = end < 0 ? s.length : end - 3;
                while (nalEnd > i && s[nalEnd - 1] == 0) nalEnd--;
                int nalType = s[i] & 0x1f;
                boolean isParam = nalType == 7 || nalType == 8;
                if (params && !isParam && unit.size() > 0) {
                    found.add(unit.toByteArray());
                    unit.reset();
                }
                params = isParam;
                unit.write(0);
                unit.write(0);
                unit.write(0);
                unit.write(1);
                unit.write(s, i, nalEnd - i);
                if (nalType >= 1 && nalType <= 5) {
                    found.add(unit.toByteArray());
                    unit.reset();
                }
                i = end;
            }
            synchronized (units) {
                units.clear();
                units.addAll(found);
                nextUnit = 0;
            }
        }

        /** Index just past the next 00 00 01 at or after from, or -1. */
        private static int startCode(byte[] s, int from) {
            for (int i = from; i + 2 < s.length; i++) {
                if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) return i + 3;
            }
            return -1;
        }

        int nextUnit(byte[] data) {
            byte[] unit;
            synchronized (units) {
                if (nextUnit >= units.size()) nextUnit = 0;
                unit = units.get(nextUnit++);
            }
            System.arraycopy(unit, 0, data, 0, unit.length);
            int n = unit.length;
            for (int k = 0; k < 8; k++) data[n + k] = (byte) (pts >>> (8 * k));
            int nalType = unit[4] & 0x1f;
            data[n + 8] = (byte) (nalType == 7 || nalType == 8 ? 1 : 0);
            data[n + 9] = 0;
            pts += FRAME_INTERVAL_MS * 1000;
            return n + 10;
        }
    }
}
