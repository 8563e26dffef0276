/*
 * Stand-in for the native library libwsacc behind com.alberio.apm.core.jni.AccNativeApi (the
 * acceleration proxy engine): a Robolectric shadow of its native methods (GUIDE.md section 3).
 * It accelerates nothing. start(config) reads the TunnelSettings bytes back with AccPbcConfig and
 * opens a loopback HTTP forward proxy (requests with an absolute URI, WebSocket upgrades and
 * CONNECT), then reports its address through AccNativeApi.onCallback as the library does. The
 * proxy connects straight to each target, resolving a host first from the updateDispatchInfo list
 * ("domain;ip,ip|..."), then from the configuration's anti-hijack items, then from the system;
 * it keeps per-origin link statistics for getMonitoringInformation
 * ("linkId|dnsMs|connectMs|ip|remark|route|tag|status"). dnsCheck uses the system resolver.
 * Every call is written to debug.log in the data directory init was given.
 */
package com.alberio.stubs;

import android.net.ConnectivityManager;

import com.alberio.apm.core.jni.AccNativeApi;
import com.alberio.apm.core.jni.AccPbcConfig;
import com.alberio.apm.proto.ProtoReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(AccNativeApi.class)
public class ShadowAccNativeApi {

    private static final int TYPE_CALLBACK_REPORT = 0;

    private static volatile String dataDir;
    private static volatile ServerSocket proxy;
    private static final Map<String, String[]> dispatch = new ConcurrentHashMap<>();
    private static final Map<String, String[]> antiHijack = new ConcurrentHashMap<>();
    private static final Map<String, String> links = new ConcurrentHashMap<>();
    private static final AtomicLong linkIds = new AtomicLong();

    @Implementation
    protected static int init(AccPbcConfig.SeverityLevel severity, String dataDir, boolean autoNetwork, String appKey,
                              String sessionId, ConnectivityManager manager) {
        ShadowAccNativeApi.dataDir = dataDir;
        log("init severity=" + severity + " websocket=" + autoNetwork + " so=" + appKey);
        // Only dataDir is kept, and it turns on logging; severity, autoNetwork and appKey are just
        // logged, sessionId and the ConnectivityManager are ignored, and 0 is returned for any
        // input.
        return 0;
    }

    @Implementation
    protected static String getVersion() {
        // This is a fixed string in this stub, not a version reported by the native library;
        // getPackVersion below does the same.
        return "stand-in";
    }

    @Implementation
    protected static String getPackVersion() {
        return "stand-in";
    }

    @Implementation
    protected static int start(byte[] config) {
        AccPbcConfig.TunnelSettings settings = new AccPbcConfig.TunnelSettings();
        try {
            settings.mergeFrom(ProtoReader.newInstance(new ByteArrayInputStream(config)));
        } catch (IOException | IllegalArgumentException e) {
            log("start: bad configuration: " + e);
            return -1;
        }
        if (!settings.isInitialized()) {
            log("start: configuration lacks required fields");
            return -2;
        }
        List<String> hosts = new ArrayList<>();
        for (Object backend : (Vector<?>) ReflectionHelpers.getField(settings, "backends")) {
            hosts.add(ReflectionHelpers.getField(backend, "host") + " " + ReflectionHelpers.getField(backend, "url"));
        }
        antiHijack.clear();
        for (Object item : (Vector<?>) ReflectionHelpers.getField(settings, "antiHijackItems")) {
            String[] ips = ReflectionHelpers.getField(item, "ips");
            int count = ReflectionHelpers.getField(item, "ipCount");
            antiHijack.put((String) ReflectionHelpers.getField(item, "host"), Arrays.copyOf(ips, count));
        }
        try {
            synchronized (ShadowAccNativeApi.class) {
                if (proxy == null) {
                    proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    final ServerSocket server = proxy;
                    daemon("wsacc-proxy", () -> accept(server));
                }
            }
        } catch (IOException e) {
            log("start: cannot listen: " + e);
            return -3;
        }
        int port = proxy.getLocalPort();
        log("start app=" + ReflectionHelpers.getField(settings, "name") + " network="
                + ReflectionHelpers.getField(settings, "networkType") + " backends=" + hosts
                + " antiHijack=" + antiHijack.keySet() + " proxy=127.0.0.1:" + port);
        ReflectionHelpers.callStaticMethod(AccNativeApi.class, "onCallback",
                ClassParameter.from(int.class, TYPE_CALLBACK_REPORT), ClassParameter.from(int.class, port),
                ClassParameter.from(int.class, port), ClassParameter.from(String.class, "127.0.0.1"),
                ClassParameter.from(String.class, ""));
        return 0;
    }

    @Implementation
    protected static int notifyNetworkChange(int networkType, String operateName) {
        // Nothing changes in the proxy on a network change; the call is only logged and returns 0.
        log("network change type=" + networkType + " dns=" + operateName);
        return 0;
    }

    @Implementation
    protected static int stop() {
        synchronized (ShadowAccNativeApi.class) {
            if (proxy != null) {
                try {
                    proxy.close();
                } catch (IOException ignored) {
                }
                proxy = null;
            }
        }
        log("stop");
        return 0;
    }

    @Implementation
    protected static String getMonitoringInformation(String url) {
        return links.get(url);
    }

    @Implementation
    protected static int dnsCheck(String domain, Object networkHandle) {
        try {
            List<String> addresses = new ArrayList<>();
            InetAddress[] all = InetAddress.getAllByName(domain);
            for (InetAddress address : all) {
                addresses.add(address.getHostAddress());
            }
            ReflectionHelpers.setField(networkHandle, "aRecord", addresses);
            ReflectionHelpers.setField(networkHandle, "cname", all[0].getCanonicalHostName());
            log("dns check " + domain + " -> " + addresses);
            return 0;
        } catch (IOException e) {
            log("dns check " + domain + " failed: " + e);
            return -1;
        }
    }

    @Implementation
    protected static int updateDispatchInfo(String domain) {
        dispatch.clear();
        for (String entry : domain.split("\\|")) {
            int at = entry.indexOf(';');
            if (at > 0 && at < entry.length() - 1) {
                dispatch.put(entry.substring(0, at), entry.substring(at + 1).split(","));
            }
        }
        log("dispatch " + domain);
        return 0;
    }

    private static synchronized void log(String line) {
        if (dataDir == null) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(dataDir, "debug.log"), true)) {
            out.write(System.currentTimeMillis() + " [wsacc] " + line + "\n");
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                daemon("wsacc-link", () -> forward(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection: reads the request head, connects to the target, then relays bytes. */
    private static void forward(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            String[] lines = readHead(in).split("\r\n");
            String[] request = lines[0].split(" ");
            boolean connect = "CONNECT".equalsIgnoreCase(request[0]);
            String scheme;
            String host;
            int port;
            String path = null;
            if (connect) {
                scheme = "https";
                host = request[1].substring(0, request[1].lastIndexOf(':'));
                port = Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1));
            } else {
                URI uri = URI.create(request[1]);
                scheme = uri.getScheme().toLowerCase();
                host = uri.getHost();
                port = uri.getPort() > 0 ? uri.getPort() : 80;
                path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            String origin = scheme + "://" + host + ":" + port;
            long id = linkIds.incrementAndGet();
            long begin = System.currentTimeMillis();
            InetAddress address;
            long resolved;
            try {
                address = resolve(host);
                resolved = System.currentTimeMillis();
                upstream = new Socket();
                upstream.connect(new InetSocketAddress(address, port), 10000);
            } catch (IOException e) {
                links.put(origin, id + "|-1|-1|-|" + e.getClass().getSimpleName() + "|direct|-|902");
                log("link " + id + " " + origin + " failed: " + e);
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long connected = System.currentTimeMillis();
            links.put(origin, id + "|" + (resolved - begin) + "|" + (connected - resolved) + "|"
                    + address.getHostAddress() + "|-|direct|-|0");
            log("link " + id + " " + origin + " -> " + address.getHostAddress());
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                StringBuilder head = new StringBuilder(request[0]).append(' ').append(path).append(' ').append(request[2]).append("\r\n");
                boolean upgrade = false;
                for (int i = 1; i < lines.length; i++) {
                    upgrade |= lines[i].toLowerCase().startsWith("upgrade:");
                }
                for (int i = 1; i < lines.length; i++) {
                    String name = lines[i].toLowerCase();
                    if (name.startsWith("proxy-connection:") || (!upgrade && name.startsWith("connection:"))) {
                        continue;
                    }
                    head.append(lines[i]).append("\r\n");
                }
                head.append("Via: 1.1 wsacc-stand-in\r\n");
                if (!upgrade) {
                    head.append("Connection: close\r\n");
                }
                upstream.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            final Socket up = upstream;
            daemon("wsacc-relay", () -> relay(client, up));
            relay(up, client);
        } catch (Exception e) {
            log("proxy error: " + e);
        } finally {
            close(client);
            close(upstream);
        }
    }

    private static InetAddress resolve(String host) throws IOException {
        String[] ips = dispatch.get(host);
        if (ips == null || ips.length == 0) {
            ips = antiHijack.get(host);
        }
        return ips != null && ips.length > 0 ? InetAddress.getByName(ips[0]) : InetAddress.getByName(host);
    }

    /** Copies from one socket to the other until the source ends, then ends the other's output. */
    private static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        String text = head.toString("ISO-8859-1");
        return text.endsWith("\r\n\r\n") ? text.substring(0, text.length() - 4) : text;
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
