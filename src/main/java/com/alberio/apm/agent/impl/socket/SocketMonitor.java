/*
 * Static helpers that time Socket.connect and keep one SocketSession per socket, then wrap an
 * SSLSocket's streams in tracking streams bound to that session. connect must run first to create
 * the entry; transferRecord can move it to a replacement socket; getTrackedInputStream reads it,
 * and getTrackedOutputStream removes it. A socket that is not SSL, or that has no entry, clears
 * the whole map and gets its raw stream.
 */
package com.alberio.apm.agent.impl.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

public final class SocketMonitor {
    /**
     * A plain HashMap, so every access synchronizes on the map itself.
     */
    private static final HashMap<Socket, SocketSession> sockets = new HashMap<>();

    /**
     * Moves the session to newSocket, replacing any entry it had; does nothing when oldSocket has
     * none.
     */
    public static void transferRecord(Socket oldSocket, Socket newSocket) {
        synchronized (sockets) {
            SocketSession socketSession = sockets.remove(oldSocket);
            if (socketSession != null) {
                sockets.put(newSocket, socketSession);
            }
        }
    }

    public static void connect(Socket socket, SocketAddress endpoint, int timeout) throws IOException {
        SocketSession socketSession = new SocketSession();
        long startTimestamp = System.currentTimeMillis();
        // The session is stored only if connect returns normally; a thrown exception leaves the
        // map unchanged.
        socket.connect(endpoint, timeout);
        socketSession.connectTime = (System.currentTimeMillis() - startTimestamp);
        synchronized (sockets) {
            sockets.put(socket, socketSession);
        }
    }

    public static InputStream getTrackedInputStream(Socket socket) throws IOException {
        if (!(socket instanceof SSLSocket)) {
            clearSockets();
            return socket.getInputStream();
        }
        SocketSession socketSession;
        synchronized (sockets) {
            socketSession = sockets.get(socket);
        }
        if (socketSession == null) {
            clearSockets();
            return socket.getInputStream();
        }
        long startTimestamp = System.currentTimeMillis();
        InputStream os = socket.getInputStream();
        // readTime here is how long getInputStream took; for example, a call of 30 ms gives
        // readTime 30.
        socketSession.readTime = (System.currentTimeMillis() - startTimestamp);
        if (os == null) {
            return null;
        }
        if ((os instanceof TrackingInputStream)) {
            return os;
        }
        return new TrackingInputStream(os, socketSession);
    }

    public static OutputStream getTrackedOutputStream(Socket socket) throws IOException {
        if (!(socket instanceof SSLSocket)) {
            clearSockets();
            return socket.getOutputStream();
        }
        SocketSession socketSession;
        synchronized (sockets) {
            // Removed rather than read, so asking for the output stream after the input stream
            // still finds the session, but the reverse order falls back to the raw stream.
            socketSession = sockets.remove(socket);
        }
        if (socketSession == null) {
            clearSockets();
            return socket.getOutputStream();
        }
        long startTimestamp = System.currentTimeMillis();
        OutputStream os = socket.getOutputStream();
        long diff = System.currentTimeMillis() - startTimestamp;
        // Keeps the larger value: with readTime 30, an output fetch of 45 ms sets it to 45, while
        // one of 10 ms leaves it at 30.
        if (diff > socketSession.readTime) {
            socketSession.readTime = diff;
        }
        if (os == null) {
            return null;
        }
        if ((os instanceof TrackingOutputStream)) {
            return os;
        }
        return new TrackingOutputStream(os, socketSession);
    }

    private static void clearSockets() {
        synchronized (sockets) {
            if (sockets.size() > 0) {
                sockets.clear();
            }
        }
    }
}
