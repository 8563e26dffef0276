/*
 * An SSLSocketFactory that keeps a delegate only for cipher-suite queries and getDelegate, and
 * creates every socket itself as a ParamsSSLSocket. Each socket is given a clone of a Conscrypt
 * SSLParametersImpl. The constructor takes that object once, by reflection, from a field of that
 * type on the delegate, or from SSLParametersImpl.getDefault when that finds nothing. Every
 * createSocket overload clones it through a reflective clone call. Reflection failures are caught:
 * a failed lookup leaves null, and a failed clone hands back the object it was given.
 */
package com.alberio.apm.agent.impl.socket;

import com.android.org.conscrypt.SSLParametersImpl;

import com.alberio.apm.agent.impl.utils.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class WsSSLSocketFactory extends SSLSocketFactory {
    /**
     * Supplies the cipher-suite lists. No socket is created through it.
     */
    private final SSLSocketFactory delegate;

    /**
     * The template object. It is read once and cloned for each new socket, so sockets do not
     * receive this same instance unless cloning fails.
     */
    private final SSLParametersImpl sslParameters;

    public WsSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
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
                // The field is located by its type with ReflectUtil, then read from the delegate
                // instance.
                Field field = ReflectUtil.findFieldByType(sslSocketFactory.getClass(), SSLParametersImpl.class);
                sslParametersImpl = (SSLParametersImpl) ReflectUtil.getFieldValue(field, sslSocketFactory);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Also the path taken when the delegate itself is null.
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
            // getDefault is static, so it is invoked with a null receiver. If every attempt fails,
            // null is returned.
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
            // On any failure the local still holds the argument, so the caller gets the template
            // itself. For a null template, invoke throws NullPointerException, the silent
            // Throwable catch takes it, and null is returned.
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket. autoClose is passed on for the new socket
        // to use.
        return new ParamsSSLSocket(socket, host, port, autoClose, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return new ParamsSSLSocket(host, port, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return new ParamsSSLSocket(host, port, localHost, localPort, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new ParamsSSLSocket(host, port, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return new ParamsSSLSocket(address, port, localAddress, localPort, getCloneSSLParametersImpl(sslParameters));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, still with its own parameters clone.
        return new ParamsSSLSocket(getCloneSSLParametersImpl(sslParameters));
    }
}
