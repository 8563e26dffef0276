package com.alberio.apm.agent.impl.socket;

import com.alberio.apm.core.ApmLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Socket's factory while the monitor is installed: each SocketImpl comes from the factory that was
 * set before (or, with none set, is a new instance of the platform's default class) and is handed
 * out wrapped in a ReflectiveSocketImpl.
 */
public final class MonitoredSocketImplFactory implements SocketImplFactory {
    private SocketImplFactory delegateFactory;
    private Class<? extends SocketImpl> socketImplClass;

    MonitoredSocketImplFactory(SocketImplFactory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    MonitoredSocketImplFactory(Class<? extends SocketImpl> socketImplClass) {
        this.socketImplClass = socketImplClass;
    }

    /**
     * When no delegate can be made, the error is thrown, as Socket would fail without an
     * implementation anyway.
     */
    @Override
    public SocketImpl createSocketImpl() {
        SocketImpl delegate;
        if (delegateFactory != null) {
            delegate = delegateFactory.createSocketImpl();
        } else {
            delegate = newDefaultSocketImpl();
        }
        return new ReflectiveSocketImpl(delegate);
    }

    /**
     * Android's default classes have a no-argument constructor. The JDK's (13 on, e.g. under
     * Robolectric) take the platform SocketImpl they wrap.
     */
    private SocketImpl newDefaultSocketImpl() {
        if (socketImplClass == null) {
            throw new IllegalStateException("no default SocketImpl class");
        }
        try {
            try {
                Constructor<? extends SocketImpl> constructor = socketImplClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                Method createPlatform = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", Boolean.TYPE);
                createPlatform.setAccessible(true);
                Constructor<? extends SocketImpl> constructor = socketImplClass.getDeclaredConstructor(SocketImpl.class);
                constructor.setAccessible(true);
                return constructor.newInstance(createPlatform.invoke(null, Boolean.FALSE));
            }
        } catch (Exception e) {
            ApmLog.e("WsSocketImpl", "create socket impl error: " + e);
            throw new ReflectionException(e);
        }
    }
}
