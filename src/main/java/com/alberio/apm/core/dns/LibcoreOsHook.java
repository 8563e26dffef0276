/*
 * Replaces the static os field of libcore.io.Libcore with a dynamic proxy, so calls into the
 * platform's Os layer pass through OsInvocationHandler. For getaddrinfo and android_getaddrinfo,
 * the handler reads the ai_flags field of the second argument; when the host is a String and the
 * flag is not 4, it delegates and logs each returned address. All other calls, and those lookups
 * in other cases, are forwarded unchanged to the original object.
 */
package com.alberio.apm.core.dns;

import com.alberio.apm.core.ApmLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

/**
 * Hook安卓系统网络库的 Os 对象
 */
public final class LibcoreOsHook {

    private static final String TAG = "LibcoreOsHook";
    private static volatile boolean hooked = false;

    private static void hookOs() {
        // hooked is set before the attempt, so a failed hook is not retried on later calls.
        if (hooked) {
            return;
        }
        hooked = true;

        try {
            // 反射获取 libcore.io.Libcore 的 os 原始对象
            Class<?> Libcore;
            Field osField;
            Object originOs;
            Libcore = Class.forName("libcore.io.Libcore");
            // os is a public static field, read and later written with a null receiver.
            osField = Libcore.getField("os");
            originOs = osField.get(null);

            // 创建代理对象
            Object proxyOs = Proxy.newProxyInstance(Libcore.getClassLoader(),
                    new Class[]{Class.forName("libcore.io.Os")}, new OsInvocationHandler(originOs));

            // The proxy implements libcore.io.Os, so it can take the original's place in the os
            // field.
            osField.set(null, proxyOs);
            ApmLog.e(TAG, "hookOs: success");
        } catch (Exception e) {
            e.printStackTrace();
            ApmLog.e(TAG, "hookOs: " + e.getMessage());
        }
    }

    /**
     * Wraps the original Os object; the ai_flags Field is looked up on the first address lookup
     * and cached on the handler.
     */
    public static final class OsInvocationHandler implements InvocationHandler {
        private Object original;
        private Field aiFlagsField;

        public OsInvocationHandler(Object original) {
            this.original = original;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("android_getaddrinfo".equals(method.getName()) || "getaddrinfo".equals(method.getName())) {
                try {
                    if (aiFlagsField == null) {
                        // getDeclaredField is called through reflection on Class itself, and the
                        // field is made accessible so it can be read from the hints argument.
                        Class clazz = args[1].getClass();
                        Method getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
                        aiFlagsField = (Field) getDeclaredField.invoke(clazz, "ai_flags");
                        aiFlagsField.setAccessible(true);
                    }

                    if (aiFlagsField != null) {
                        int flag = (int) aiFlagsField.get(args[1]);
                        ApmLog.d(TAG, "ai_flag " + flag);
                        // Only a String host with ai_flags other than 4 takes the logged path.
                        if (args[0] instanceof String && aiFlagsField != null && ((int) aiFlagsField.get(args[1])) != 4) {
                            /* use the internal DNS resolve flow */
                            String host = (String) args[0];
                            // The original's result is returned as is; the logging does not change
                            // it.
                            InetAddress[] ret = (InetAddress[]) method.invoke(original, args);
                            ApmLog.d(TAG, "host： " + host);
                            for (InetAddress ip : ret) {
                                ApmLog.d(TAG, "ip： " + ip.getHostAddress());
                            }
                            return ret;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ApmLog.e(TAG, "ai_flag get error: " + e.getMessage());
                }

                // Reached when the field lookup threw, so the call still goes to the original.
                if (aiFlagsField == null) {
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException ite) {
                        throw ite.getCause();
                    }
                }
            }

            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
        }
    }
}
