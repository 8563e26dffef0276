/*
 * Installs socket monitoring for the whole process by replacing the static SocketImplFactory field
 * of java.net.Socket, found through reflection. install() does its work once per installed flag.
 * Below Android N with no factory already set, it calls DefaultSocketHook.install. Otherwise
 * installSocketImplFactory wraps the existing factory in MonitoredSocketImplFactory, or, when none
 * exists, registers one built from the SocketImpl class of a fresh Socket. uninstall() clears the
 * field only if it holds one of those two hook types, then resets the flag.
 * installSslSocketFactory chooses between WsSSLSocketFactory14 and WsSSLSocketFactory as the
 * default HTTPS socket factory, depending on the SDK level.
 */
package com.alberio.apm.agent.impl.socket;

import android.os.Build;

import com.alberio.apm.agent.impl.utils.AgentInitializer;
import com.alberio.apm.agent.impl.utils.ReflectUtil;
import com.alberio.apm.core.ApmLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class WsSocketMonitor {
    /**
     * volatile so a change made on one thread is seen by install and uninstall on other threads.
     */
    private static volatile boolean installed = false;

    public static void install() {
        if (!installed) {
            boolean res = false;
            try {
                // If checkSupport throws, nothing is installed, but the finally block still sets
                // installed.
                AgentInitializer.checkSupport();
                SocketImplFactory orig = null;
                try {
                    Field field = ReflectUtil.findFieldByType(Socket.class, SocketImplFactory.class);
                    orig = (SocketImplFactory) ReflectUtil.getFieldValue(field, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // orig also stays null when the reflective read failed. Example: SDK 23 with no
                // factory uses DefaultSocketHook, while SDK 24, or any SDK with a factory already
                // set, goes through installSocketImplFactory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && orig == null) {
                    DefaultSocketHook.install();
                    res = true;
                } else {
                    res = installSocketImplFactory();
                }
                ApmLog.w("[WSAPM]", "install socket status " + res);
            } catch (Exception e) {
                e.printStackTrace();
                ApmLog.e("[WSAPM]", "install warning: " + e.getMessage());
            } finally {
                // Set whatever the outcome, so install() does nothing again until uninstall()
                // clears the flag.
                installed = true;
            }
        }
    }

    public static void uninstall() {
        if (installed) {
            try {
                Field field = ReflectUtil.findFieldByType(Socket.class, SocketImplFactory.class);
                field.setAccessible(true);
                SocketImplFactory delegateSocketImplFactory = (SocketImplFactory) ReflectUtil.getFieldValue(field, null);
                if (delegateSocketImplFactory instanceof MonitoredSocketImplFactory
                        || delegateSocketImplFactory instanceof DefaultSocketHook) {
                    // With the field null, new sockets fall back to Socket's default
                    // implementation. A factory of any other type is left in place.
                    field.set(null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logged, and the flag cleared, even when the reflective reset above threw.
            ApmLog.e("[WSAPM]", "uninstall success");
            installed = false;
        }
    }

    private static boolean installSocketImplFactory() {
        Class<? extends SocketImpl> socketImplClass = null;
        SocketImplFactory origSocketImplFactory = null;
        try {
            Field field = ReflectUtil.findFieldByType(Socket.class, SocketImplFactory.class);
            origSocketImplFactory = (SocketImplFactory) ReflectUtil.getFieldValue(field, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (origSocketImplFactory == null) {
            socketImplClass = findDefaultSocketImplClass();
        } else if (origSocketImplFactory instanceof MonitoredSocketImplFactory) {
            return true;
        }

        if (origSocketImplFactory != null) {
            MonitoredSocketImplFactory monitoredSocketImplFactory = new MonitoredSocketImplFactory(origSocketImplFactory);
            try {
                Field field = ReflectUtil.findFieldByType(Socket.class, SocketImplFactory.class);
                field.setAccessible(true);
                // Set through reflection because Socket.setSocketImplFactory throws once a factory
                // is already defined.
                field.set(null, monitoredSocketImplFactory);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // socketImplClass is null if findDefaultSocketImplClass failed, and it is passed on as
            // is.
            MonitoredSocketImplFactory monitoredSocketImplFactory = new MonitoredSocketImplFactory(socketImplClass);
            try {
                // The public setter is usable here because the field was read as null just above.
                Socket.setSocketImplFactory(monitoredSocketImplFactory);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Same reset as uninstall(), but it leaves the installed flag untouched.
     */
    private static void restoreSocketImplFactory() {
        try {
            Field field = ReflectUtil.findFieldByType(Socket.class, SocketImplFactory.class);
            field.setAccessible(true);
            SocketImplFactory socketImplFactory = (SocketImplFactory) ReflectUtil.getFieldValue(field, null);
            if (socketImplFactory instanceof MonitoredSocketImplFactory
                    || socketImplFactory instanceof DefaultSocketHook) {
                field.set(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Class<? extends SocketImpl> findDefaultSocketImplClass() {
        SocketImpl defSocketImpl;
        try {
            Field socket = ReflectUtil.findFieldByType(Socket.class, SocketImpl.class);
            // Builds a throwaway unconnected Socket only to read which SocketImpl it holds.
            defSocketImpl = (SocketImpl) ReflectUtil.getFieldValue(socket, new Socket());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (defSocketImpl != null) {
            return defSocketImpl.getClass();
        }
        return null;
    }

    private static void installSslSocketFactory() {
        SSLSocketFactory currentFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The KitKat branch is tested first. With an ordinary current factory, SDK 18 gets
        // WsSSLSocketFactory14, SDK 19 to 26 gets WsSSLSocketFactory, and SDK 27 and later is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !(currentFactory instanceof WsSSLSocketFactory14)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new WsSSLSocketFactory14(currentFactory));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !(currentFactory instanceof WsSSLSocketFactory)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new WsSSLSocketFactory(currentFactory));
        }
    }
}
