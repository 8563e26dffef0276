/*
 * Builds the host:port for an HTTP CONNECT tunnel and reads a proxy's status line from raw bytes.
 * The instrumentation's tunnel code uses getHostPort for its request and readResponseLine for the
 * reply; establishTunnel holds the same exchange on the stored socket.
 */
package com.alberio.apm.agent.impl.instrumentation.javaws;

import com.alberio.apm.core.ApmLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.util.Charsetfunctions;

class WsProxyConnect {
    private final URI uri;
    final Socket socket;

    /**
     * The socket must already be connected to the proxy before the tunnel is opened.
     */
    WsProxyConnect(URI uri, Socket socket) {
        this.uri = uri;
        this.socket = socket;
    }

    /**
     * Sends CONNECT with Host and Proxy-Connection headers, then checks whether the first response
     * line contains "200".
     */
    private boolean establishTunnel() throws IOException {
        InputStream istream = socket.getInputStream();

        OutputStream ostream = socket.getOutputStream();


        StringBuilder args = new StringBuilder(100);

        String request = "CONNECT " + getHostPort() + " HTTP/1.1";
        args.append(request);
        args.append("\r\n");

        final Map<String, String> args11 = new HashMap<String ,String>();
        args11.put("Host", getHostPort());
        args11.put("Proxy-Connection", "Keep-Alive");
        for (Map.Entry<String, String> entry : args11.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            args.append(key);
            args.append(": ");
            args.append(value);
            args.append("\r\n");
        }
        args.append("\r\n");
        ostream.write(args.toString().getBytes());

        byte[] buffer = new byte[16384];
        int read = istream.read(buffer);
        String ex = readResponseLine(ByteBuffer.wrap(buffer, 0, read));
        ApmLog.d("[WSAPM]", "proxy connect tunnel response: "+ex);
        return ex != null && ex.contains("200");
    }

    /**
     * Socket地址 (host:port)
     */
    final String getHostPort() {
        int port = getEffectivePort();
        return uri.getHost() + ":" + port;
    }

    /**
     * For any other scheme the port is returned as it is, which can be -1.
     */
    private int getEffectivePort() {
        int port = uri.getPort();
        String scheme = uri.getScheme();
        if ("wss".equals(scheme)) {
            return port == -1 ? 443 : port;
        } else if ("ws".equals(scheme)) {
            return port == -1 ? 80 : port;
        }
        return port;
    }

    /**
     * Decodes the first CRLF-terminated line as ASCII, without the CRLF, and returns null if the
     * bytes hold no complete line.
     */
    static String readResponseLine(ByteBuffer in) {
        ByteBuffer uriBuf = extractLine(in);
        if (uriBuf == null) {
            return null;
        } else {
            int offset = 0;
            int length = uriBuf.limit();
            return Charsetfunctions.stringAscii(uriBuf.array(), offset, length);
        }
    }

    /**
     * Copies bytes until CR is followed by LF. On success the input is left just past the LF. With
     * no CRLF the input position is rewound to where the scan began, so the caller can retry with
     * more data.
     */
    static ByteBuffer extractLine(ByteBuffer in) {
        ByteBuffer buf = ByteBuffer.allocate(in.remaining());
        // Any value other than CR works here, so the first byte can never end a line.
        byte prev = 48;

        do {
            byte cur;
            if (!in.hasRemaining()) {
                in.position(in.position() - buf.position());
                return null;
            }

            cur = in.get();
            buf.put(cur);
            if (prev == 13 && cur == 10) {
                // Drops the trailing CR and LF. For example, "HTTP/1.1 200 OK\r\n" yields
                // "HTTP/1.1 200 OK".
                buf.limit(buf.position() - 2);
                buf.position(0);
                return buf;
            }

            prev = cur;
        } while (true);
    }
}
