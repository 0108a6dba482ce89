package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stands in for Apple's Bonjour Java API (com.apple.dnssd, not served) and the AirPlay/RAOP
 * register of the receiver's mdns library: services are registered through JmDNS, one responder
 * on the loopback address, opened by the first registration and closed when the last one stops.
 * As with Bonjour, register returns at once and the listener hears the outcome later, from the
 * worker thread that does all JmDNS work in order.
 */
public class DNSSD {
    /** kDNSServiceErr_Unknown */
    private static final int ERR_UNKNOWN = -65537;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static JmDNS jmdns;
    private static int registered;

    /**
     * protocol 1 registers AirPlay (_airplay._tcp), 2 RAOP (_raop._tcp, named MAC@name as AirPlay
     * receivers are), each with the TXT keys a phone reads.
     */
    public static DNSSDRegistration register(int protocol, int port, String name, RegisterListener listener) {
        TXTRecord txt = new TXTRecord();
        if (protocol == 1) {
            txt.set("deviceid", name);
            txt.set("features", "0x5A7FFFF7,0x1E");
            txt.set("model", "AppleTV3,2");
            txt.set("srcvers", "220.68");
            return register(0, 0, name, "_airplay._tcp", null, null, port, txt, listener);
        }
        if (protocol == 2) {
            txt.set("txtvers", "1");
            txt.set("ch", "2");
            txt.set("cn", "0,1");
            txt.set("sr", "44100");
            txt.set("ss", "16");
            txt.set("tp", "UDP");
            txt.set("am", "AppleTV3,2");
            return register(0, 0, name.replace(":", "") + "@" + name, "_raop._tcp", null, null, port, txt, listener);
        }
        throw new IllegalArgumentException("unknown protocol " + protocol);
    }

    /**
     * flags, ifIndex and host are not used: the responder answers for this machine on every
     * registration. A null or empty domain means "local.".
     */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType,
                                             String domain, String host, int port, TXTRecord txtRecord,
                                             RegisterListener listener) {
        String fullDomain = domain == null || domain.isEmpty() ? "local." : domain;
        ServiceInfo info = ServiceInfo.create(regType + "." + fullDomain, serviceName, port, 0, 0,
                txtRecord == null ? new TXTRecord().entries : txtRecord.entries);
        Registration registration = new Registration(info, regType, fullDomain, listener);
        worker.execute(registration);
        return registration;
    }

    /** The responder while a registration is up, else null. */
    public static synchronized JmDNS jmdns() {
        return jmdns;
    }

    private static class Registration implements DNSSDRegistration, Runnable {
        private final ServiceInfo info;
        private final String regType;
        private final String domain;
        private final RegisterListener listener;
        private boolean up;

        Registration(ServiceInfo info, String regType, String domain, RegisterListener listener) {
            this.info = info;
            this.regType = regType;
            this.domain = domain;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                synchronized (DNSSD.class) {
                    if (jmdns == null) {
                        jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
                    }
                    registered++;
                    up = true;
                }
                jmdns.registerService(info);
            } catch (IOException e) {
                listener.operationFailed(this, ERR_UNKNOWN);
                return;
            }
            listener.serviceRegistered(this, 0, info.getName(), regType, domain);
        }

        @Override
        public void stop() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (!up) {
                        return;
                    }
                    up = false;
                    synchronized (DNSSD.class) {
                        if (--registered > 0) {
                            jmdns.unregisterService(info);
                            return;
                        }
                        // closing withdraws the last service too
                        try {
                            jmdns.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        jmdns = null;
                    }
                }
            });
        }
    }
}
