package com.quarero.carnet.stub.wim;

import com.quarero.carnet.mr.i.jni.WimJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the native libraries "mdns" and "wim" behind WimJni's native methods, and for the
 * iPhone that mirrors through them (none can be had here). A Robolectric shadow: create opens a
 * server socket on the loopback address, getPort reports it, start accepts phones on it. Each
 * connection is one iPhone mirroring: onNotify(30), the receiver's name prefix and size asked
 * through onFetchData(7, 2, 3) and sent to the phone as "name WxH\n", onNotify(40), then the H.264
 * Annex-B units of the file named by the system property wim.video (SPS and PPS in one unit) and
 * the 16-bit little-endian stereo PCM of the file named by wim.audio, paced at 30 frames a second.
 * The phone stays mirroring until it closes the connection or stop is called: then onNotify(50).
 */
@Implements(WimJni.class)
public class ShadowWimJni {
    private static final long FRAME_US = 1000000 / 30;
    private static final int SAMPLES_PER_SECOND = 44100 * 2;
    private static final int BLOCK = 352 * 2;

    @RealObject
    private WimJni wim;
    private ServerSocket server;
    private volatile Socket phone;
    private Thread acceptThread;

    /** The handle is the server's port. */
    @Implementation
    protected long create() {
        try {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return 0;
        }
        return server.getLocalPort();
    }

    @Implementation
    protected long start(long hd) {
        acceptThread = new Thread("wim") {
            @Override
            public void run() {
                try {
                    while (true) {
                        phone = server.accept();
                        mirror(phone);
                    }
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        };
        acceptThread.start();
        return hd;
    }

    @Implementation
    protected void stop(long hd) {
        try {
            server.close();
            if (phone != null) {
                phone.close();
            }
            acceptThread.join(5000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected void destroy(long hd) {
        server = null;
    }

    @Implementation
    protected int getPort(long hd) {
        return server == null ? 0 : server.getLocalPort();
    }

    private void mirror(Socket socket) throws IOException {
        List<byte[]> units = readUnits(System.getProperty("wim.video"));
        short[] pcm = readPcm(System.getProperty("wim.audio"));
        wim.onNotify(30);
        int unit = 0;
        int sample = 0;
        try {
            String size = wim.onFetchData(2, 0, 0) + "x" + wim.onFetchData(3, 0, 0);
            OutputStream out = socket.getOutputStream();
            out.write((wim.onFetchData(7, 0, 0) + " " + size + "\n").getBytes("UTF-8"));
            out.flush();
            wim.onNotify(40);
            for (long us = 0; !socket.isClosed() && (unit < units.size() || sample < pcm.length); us += FRAME_US, unit++) {
                if (unit < units.size()) {
                    byte[] data = units.get(unit);
                    wim.onRecvVideoData(data, data[4] & 0x1f, us, us);
                }
                for (; sample < pcm.length && sample * 1000000L / SAMPLES_PER_SECOND <= us; sample += BLOCK) {
                    wim.onRecvAudioData(Arrays.copyOfRange(pcm, sample, Math.min(sample + BLOCK, pcm.length)),
                            sample * 1000000L / SAMPLES_PER_SECOND);
                }
                Thread.sleep(FRAME_US / 1000);
            }
            while (socket.getInputStream().read() != -1) {
                // the phone mirrors on until it hangs up
            }
        } catch (IOException | InterruptedException e) {
            // the phone hung up, or stop closed the connection
        } finally {
            socket.close();
            wim.onNotify(50);
        }
    }

    /** Splits an Annex-B stream at its start codes; each unit gets a 4-byte start code. */
    private static List<byte[]> readUnits(String path) throws IOException {
        List<byte[]> units = new ArrayList<byte[]>();
        if (path == null) {
            return units;
        }
        byte[] d = Files.readAllBytes(Paths.get(path));
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 3 : d.length;
            while (to > from && d[to - 1] == 0) {
                to--;
            }
            ByteArrayOutputStream unit = new ByteArrayOutputStream();
            int last = units.size() - 1;
            if ((d[from] & 0x1f) == 8 && last >= 0 && (units.get(last)[4] & 0x1f) == 7) {
                unit.write(units.remove(last));
            }
            unit.write(new byte[]{0, 0, 0, 1});
            unit.write(d, from, to - from);
            units.add(unit.toByteArray());
        }
        return units;
    }

    private static short[] readPcm(String path) throws IOException {
        if (path == null) {
            return new short[0];
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        short[] pcm = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }
}
