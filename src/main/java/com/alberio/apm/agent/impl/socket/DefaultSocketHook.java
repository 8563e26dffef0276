package com.alberio.apm.agent.impl.socket;

import com.alberio.apm.core.ApmLog;

import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Socket's factory below API 24 when none was set: there every Socket's implementation is a
 * java.net.PlainSocketImpl, which this makes and hands out wrapped in a ReflectiveSocketImpl.
 */
public final class DefaultSocketHook implements SocketImplFactory {
    private static final String DEFAULT_SOCKET_IMPL = "java.net.PlainSocketImpl";

    private final Constructor<?> constructor;

    private DefaultSocketHook(Constructor<?> constructor) {
        this.constructor = constructor;
    }

    /**
     * Sets the hook through the public setter, which throws if a factory is set already. Failures
     * are logged only.
     */
    static void install() {
        try {
            Constructor<?> constructor = Class.forName(DEFAULT_SOCKET_IMPL).getDeclaredConstructor();
            constructor.setAccessible(true);
            Socket.setSocketImplFactory(new DefaultSocketHook(constructor));
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "install default socket hook error: " + e);
        }
    }

    @Override
    public SocketImpl createSocketImpl() {
        try {
            return new ReflectiveSocketImpl((SocketImpl) constructor.newInstance());
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }
}
