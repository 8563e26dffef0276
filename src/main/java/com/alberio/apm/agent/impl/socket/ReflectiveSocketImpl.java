/*
 * Implements SocketImpl by forwarding most operations to another SocketImpl through reflection on
 * SocketImpl's own protected declarations. It also times the connects and wraps the returned
 * streams in tracking streams bound to one SocketSession. Around each reflective call, the
 * inherited address, fd, localport and port fields are copied into the delegate first and copied
 * back afterwards, so this wrapper and the delegate hold the same values. The reflective lookups
 * are resolved once, in the static block, and shared by every instance. Failures come back as
 * ReflectionException; connect rethrows the delegate's own IOException, and most other methods
 * wrap the failure in a new IOException.
 */
package com.alberio.apm.agent.impl.socket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public final class ReflectiveSocketImpl
        extends SocketImpl {
    /**
     * The real implementation; the constructor guarantees it is non-null.
     */
    private SocketImpl delegate;
    /**
     * One session per wrapper: the connect methods fill in its host, address and timing, and every
     * stream handed out by this wrapper counts into it.
     */
    private SocketSession session = new SocketSession();
    /**
     * Wall-clock millis at which the last successful connect returned; set together with
     * connectDuration.
     */
    long connectTimestamp;
    long connectDuration;

    private long getConnectDuration() {
        return connectDuration;
    }

    private long getConnectTimestamp() {
        return connectTimestamp;
    }

    private void setConnectDuration(long duration) {
        connectDuration = duration;
    }

    /**
     * Runs before every reflective call so the delegate acts on the values this object currently
     * holds; an access failure is printed and the delegate keeps its old values.
     */
    private void pushFieldsToDelegate() {
        try {
            addressField.set(delegate, address);
            fdField.set(delegate, fd);
            localportField.set(delegate, localport);
            portField.set(delegate, port);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty array is a no-op, and null entries are skipped, so a partly filled array is
     * accepted.
     */
    private static void setAccessibleAll(AccessibleObject[] objects) {
        if ((objects == null) || (objects.length <= 0)) {
            return;
        }
        for (AccessibleObject accessibleObject : objects) {
            if (accessibleObject != null) {
                accessibleObject.setAccessible(true);
            }
        }
    }

    /**
     * Static and resolved once for all instances; they name fields of SocketImpl itself, which the
     * delegate inherits.
     */
    private static Field addressField;
    private static Field fdField;
    private static Field localportField;
    private static Field portField;
    /**
     * Lookup table addressed by literal indices in the overrides below (for example 7 =
     * create(boolean), 4–6 = the three connect overloads); reordering it means updating every
     * index.
     */
    private static Method[] methods;

    static {
        // Twenty slots, one for each index from 0 to 19 filled below.
        methods = new Method[20];
        try {
            Class<SocketImpl> socketImplClazz = SocketImpl.class;
            addressField = socketImplClazz.getDeclaredField("address");
            fdField = socketImplClazz.getDeclaredField("fd");
            localportField = socketImplClazz.getDeclaredField("localport");
            portField = socketImplClazz.getDeclaredField("port");
            setAccessibleAll(new AccessibleObject[]{
                    addressField, fdField, localportField, portField});

            // The lookups use SocketImpl's declarations, but Method.invoke dispatches virtually,
            // so each call runs the delegate's own override.
            methods[0] = socketImplClazz.getDeclaredMethod("accept", new Class[]{SocketImpl.class});
            methods[1] = socketImplClazz.getDeclaredMethod("available", new Class[0]);
            methods[2] = socketImplClazz.getDeclaredMethod("bind", new Class[]{InetAddress.class, Integer.TYPE});
            methods[3] = socketImplClazz.getDeclaredMethod("close", new Class[0]);
            methods[4] = socketImplClazz.getDeclaredMethod("connect", new Class[]{String.class, Integer.TYPE});
            methods[5] = socketImplClazz.getDeclaredMethod("connect", new Class[]{InetAddress.class, Integer.TYPE});
            methods[6] = socketImplClazz.getDeclaredMethod("connect", new Class[]{SocketAddress.class, Integer.TYPE});
            methods[7] = socketImplClazz.getDeclaredMethod("create", new Class[]{Boolean.TYPE});
            methods[8] = socketImplClazz.getDeclaredMethod("getFileDescriptor", new Class[0]);
            methods[9] = socketImplClazz.getDeclaredMethod("getInetAddress", new Class[0]);
            methods[10] = socketImplClazz.getDeclaredMethod("getInputStream", new Class[0]);
            methods[11] = socketImplClazz.getDeclaredMethod("getOutputStream", new Class[0]);
            methods[12] = socketImplClazz.getDeclaredMethod("getLocalPort", new Class[0]);
            methods[13] = socketImplClazz.getDeclaredMethod("getPort", new Class[0]);
            methods[14] = socketImplClazz.getDeclaredMethod("listen", new Class[]{Integer.TYPE});
            methods[15] = socketImplClazz.getDeclaredMethod("sendUrgentData", new Class[]{Integer.TYPE});
            methods[16] = socketImplClazz.getDeclaredMethod("setPerformancePreferences", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
            methods[17] = socketImplClazz.getDeclaredMethod("shutdownInput", new Class[0]);
            methods[18] = socketImplClazz.getDeclaredMethod("shutdownOutput", new Class[0]);
            methods[19] = socketImplClazz.getDeclaredMethod("supportsUrgentData", new Class[0]);
            setAccessibleAll(methods);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of pushFieldsToDelegate; Field.get returns the int fields boxed, so localport and
     * port are unboxed from Integer.
     */
    private void pullFieldsFromDelegate() {
        try {
            address = ((InetAddress) addressField.get(delegate));
            fd = ((FileDescriptor) fdField.get(delegate));
            localport = ((Integer) localportField.get(delegate));
            port = ((Integer) portField.get(delegate));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the delegate's result boxed, or null for void methods. An InvocationTargetException
     * is unwrapped, so the ReflectionException's cause is the delegate's own exception, such as a
     * ConnectException.
     */
    private Object invokeMethod(int index, Object... args)
            throws RuntimeException {
        // Must precede the call so that the delegate sees any state set on this wrapper since the
        // last call.
        pushFieldsToDelegate();
        try {
            return methods[index].invoke(delegate, args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            throw new ReflectionException(e.getTargetException());
        } finally {
            // Runs on failure too, so any change the delegate made before throwing (for example to
            // fd) is still mirrored here.
            pullFieldsFromDelegate();
        }
    }

    /**
     * Fields are pulled at once so this wrapper starts out with the delegate's address, fd and
     * ports.
     */
    ReflectiveSocketImpl(SocketImpl delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate was null");
        }
        this.delegate = delegate;
        pullFieldsFromDelegate();
    }

    protected final void create(boolean streaming)
            throws IOException {
        try {
            // Index 7 is create(boolean). The IOException carries only the text of the cause (its
            // class and message), not the cause object.
            invokeMethod(7, new Object[]{Boolean.valueOf(streaming)});
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void connect(String hostname, int timeout)
            throws IOException {
        try {
            // The host is recorded before connecting, so it is set even when the connect fails.
            session.host = hostname;
            // Example: a start at 1000 and an end at 1250 give connectTime and connectDuration of
            // 250, with connectEndStamp 1250; SocketSession.markRequestStart later measures from
            // that end stamp.
            long startTimestamp = System.currentTimeMillis();
            invokeMethod(4, new Object[]{hostname, Integer.valueOf(timeout)});
            long endTimestamp = System.currentTimeMillis();
            session.connectEndStamp = endTimestamp;
            this.connectTimestamp = endTimestamp;
            session.connectTime = (endTimestamp - startTimestamp);
            this.connectDuration = session.connectTime;
        } catch (ReflectionException e) {
            e.printStackTrace();
            // A delegate IOException such as SocketTimeoutException is rethrown unchanged, so
            // callers see its real type; any other failure is wrapped with its cause kept.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("invoke method error because " + e.getMessage(), e);
        }
    }

    protected final void connect(InetAddress address, int timeout)
            throws IOException {
        try {
            InetAddress addr = address;
            // getHostName may do a reverse lookup when the address was created without a name.
            session.host = addr.getHostName();
            long startTimestamp = System.currentTimeMillis();
            invokeMethod(5, new Object[]{address, Integer.valueOf(timeout)});
            long endTimestamp = System.currentTimeMillis();
            session.connectEndStamp = endTimestamp;
            this.connectTimestamp = endTimestamp;
            session.connectTime = (endTimestamp - startTimestamp);
            this.connectDuration = session.connectTime;
            // The numeric form is stored, and only after the connect succeeds.
            session.address = address.getHostAddress();
        } catch (ReflectionException e) {
            e.printStackTrace();
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("invoke method error because " + e.getMessage(), e);
        }
    }

    protected final void connect(SocketAddress remoteAddr, int timeout)
            throws IOException {
        try {
            String hostname;
            // Precondition: remoteAddr must be an InetSocketAddress; any other type throws
            // ClassCastException before any state is recorded.
            InetAddress address = ((InetSocketAddress) remoteAddr).getAddress();
            // An unresolved address has no InetAddress, so its name string is used; for example,
            // an unresolved "example.org":443 records host "example.org" and address "".
            if (address == null) {
                hostname = ((InetSocketAddress) remoteAddr).getHostName();
            } else {
                hostname = address.getHostAddress();
            }
            session.host = hostname;
            long startTimestamp = System.currentTimeMillis();
            invokeMethod(6, new Object[]{remoteAddr, Integer.valueOf(timeout)});
            long endTimestamp = System.currentTimeMillis();
            session.connectEndStamp = endTimestamp;
            this.connectTimestamp = endTimestamp;
            session.connectTime = (endTimestamp - startTimestamp);
            this.connectDuration = session.connectTime;
            session.address = (address == null ? "" : address.getHostAddress());
        } catch (ReflectionException e) {
            e.printStackTrace();
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("invoke method error because " + e.getMessage(), e);
        }
    }

    protected final void bind(InetAddress host, int port)
            throws IOException {
        try {
            // Index 2 is bind(InetAddress, int); the delegate's changes to localport or address
            // are pulled back afterwards.
            invokeMethod(2, new Object[]{host, Integer.valueOf(port)});
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void listen(int backlog)
            throws IOException {
        try {
            // Index 14 is listen(int).
            invokeMethod(14, new Object[]{Integer.valueOf(backlog)});
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void accept(SocketImpl newSocket)
            throws IOException {
        try {
            // Index 0 is accept(SocketImpl); newSocket goes to the delegate as-is, and the
            // delegate fills its fields directly.
            invokeMethod(0, new Object[]{newSocket});
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final InputStream getInputStream()
            throws IOException {
        try {
            // Index 10. A null result is passed through, and a stream that is already tracking is
            // returned as it is so wrappers never nest; otherwise each call returns a new wrapper
            // over the same session.
            InputStream targetInputStream = (InputStream) invokeMethod(10, new Object[0]);
            if ((targetInputStream == null) || ((targetInputStream instanceof TrackingInputStream))) {
                return targetInputStream;
            }
            return new TrackingInputStream(targetInputStream, session);
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final OutputStream getOutputStream()
            throws IOException {
        try {
            // Index 11, with the same null and no-nesting rules as getInputStream, wrapping in
            // TrackingOutputStream.
            OutputStream targetOutputStream = (OutputStream) invokeMethod(11, new Object[0]);
            if ((targetOutputStream == null) || ((targetOutputStream instanceof TrackingOutputStream))) {
                return targetOutputStream;
            }
            return new TrackingOutputStream(targetOutputStream, session);
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final int available()
            throws IOException {
        try {
            // Index 1 is available(); the boxed Integer is unwrapped.
            return ((Integer) invokeMethod(1, new Object[0])).intValue();
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void close()
            throws IOException {
        try {
            // Index 3 is close(); whatever the delegate changes in fd or the ports while closing
            // is copied back by invokeMethod.
            invokeMethod(3, new Object[0]);
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void sendUrgentData(int value)
            throws IOException {
        try {
            // Index 15 is sendUrgentData(int).
            invokeMethod(15, new Object[]{Integer.valueOf(value)});
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void shutdownInput()
            throws IOException {
        try {
            // Index 17 is shutdownInput().
            invokeMethod(17, new Object[0]);
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    protected final void shutdownOutput()
            throws IOException {
        try {
            // Index 18 is shutdownOutput().
            invokeMethod(18, new Object[0]);
        } catch (ReflectionException e) {
            e.printStackTrace();
            throw new IOException("invoke method error because " + e.getMessage());
        }
    }

    /**
     * Options are public on SocketOptions, so they are called directly, with no reflection and no
     * field sync; the null check cannot fail after construction.
     */
    public final void setOption(int optID, Object val)
            throws SocketException {
        if (delegate != null) {
            delegate.setOption(optID, val);
        }
    }

    public final Object getOption(int optID)
            throws SocketException {
        if (delegate != null) {
            return delegate.getOption(optID);
        }
        return null;
    }

    protected final InetAddress getInetAddress() {
        try {
            // Index 9. The signature allows no checked exception, so a failure is printed and null
            // is returned.
            return (InetAddress) invokeMethod(9, new Object[0]);
        } catch (ReflectionException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected final int getPort() {
        try {
            // Index 13; 0 is returned when the call fails.
            return ((Integer) invokeMethod(13, new Object[0])).intValue();
        } catch (ReflectionException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
