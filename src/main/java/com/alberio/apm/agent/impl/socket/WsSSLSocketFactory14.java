/*
 * Counterpart of WsSSLSocketFactory built on the Harmony SSLParametersImpl, creating
 * ParamsSSLSocket14 sockets. The parameters come once from the delegate's field of that type, or
 * from the static getDefault, and each createSocket passes a reflective clone of them.
 * Cipher-suite queries still go to the delegate.
 */
package com.alberio.apm.agent.impl.socket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import com.alberio.apm.agent.impl.utils.ReflectUtil;

import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

public class WsSSLSocketFactory14 extends SSLSocketFactory {
    /**
     * Only used for cipher suites and getDelegate, never for creating sockets.
     */
    private final SSLSocketFactory delegate;
    /**
     * Read once in the constructor and cloned per socket. It may be null if both lookups fail.
     */
    private final SSLParametersImpl sslParameters;

    public WsSSLSocketFactory14(SSLSocketFactory sslSocketFactory) {
        super();
        this.delegate = sslSocketFactory;
        this.sslParameters = getSSLParametersImpl(this.delegate);
    }


    /**
     * Returns the current delegate.
     */
    public SSLSocketFactory getDelegate() {
        return delegate;
    }


    private static SSLParametersImpl getSSLParametersImpl(SSLSocketFactory sslSocketFactory) {
        SSLParametersImpl sslParametersImpl = null;
        if (sslSocketFactory != null) {
            try {
                Field field = ReflectUtil.findFieldByType(sslSocketFactory.getClass(), SSLParametersImpl.class);
                sslParametersImpl = (SSLParametersImpl) ReflectUtil.getFieldValue(field, sslSocketFactory);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
            }
        }
        // Also reached when the delegate is null, since the field lookup is then skipped.
        if (sslParametersImpl == null) {
            sslParametersImpl = getDefaultSSlParametersImpl();
        }
        return sslParametersImpl;
    }

    private static SSLParametersImpl getDefaultSSlParametersImpl() {
        SSLParametersImpl sslParametersImpl = null;
        try {
            Method method = SSLParametersImpl.class.getDeclaredMethod("getDefault");
            method.setAccessible(true);
            // Static method, so the receiver is null. Any failure returns null.
            sslParametersImpl = (SSLParametersImpl) method.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return sslParametersImpl;
    }

    private static SSLParametersImpl getCloneSSLParametersImpl(SSLParametersImpl sslParametersImpl) {
        try {
            Method method = SSLParametersImpl.class.getDeclaredMethod("clone");
            method.setAccessible(true);
            // If the call fails, the local still holds the argument, so the template itself is
            // returned. A null template ends in the silent Throwable catch and yields null.
            sslParametersImpl = (SSLParametersImpl) method.invoke(sslParametersImpl);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return sslParametersImpl;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing connected socket. autoClose is handed on unchanged.
        return new ParamsSSLSocket14(socket, host, port, autoClose, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return new ParamsSSLSocket14(host, port, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return new ParamsSSLSocket14(host, port, localHost, localPort, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new ParamsSSLSocket14(host, port, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new ParamsSSLSocket14(address, port, localAddress, localPort, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket, still with its own clone of the parameters.
        return new ParamsSSLSocket14(getCloneSSLParametersImpl(sslParameters));
    }

}
