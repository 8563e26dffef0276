/*
 * Singleton registry that maps route paths, formed as "wrouter.muf." plus a kit's simple class
 * name, to KitRoute objects. It also builds RouterRequest objects addressed to those paths. A kit
 * must be registered before newRequest for the request to carry a route; otherwise the route is
 * null.
 */
package com.alberio.muf.auth;

import android.support.annotation.NonNull;

import com.alberio.muf.MUFKit;
import com.alberio.muf.logging.MUFLog2;

import java.util.concurrent.ConcurrentHashMap;

final class KitRouter {

    private static volatile KitRouter instance;

    private volatile ConcurrentHashMap<String, KitRoute> routerMap = new ConcurrentHashMap<>();

    private KitRouter() {}

    static KitRouter getInstance() {
        if (instance == null) {
            synchronized (KitRouter.class) {
                if (instance == null) {
                    instance = new KitRouter();
                }
            }
        }
        return instance;
    }

    final void init() {}

    /**
     * Synchronized so the check-then-put cannot register a path twice. A second kit with the same
     * simple name is rejected and logged.
     */
    final synchronized void registerRouter(MUFKit mufKit) {
        if (null == mufKit) {
            MUFLog2.logError("addRouterMap error, kit is null");
            return;
        }

        String kitSimpleName = mufKit.getClass().getSimpleName();
        String path = "wrouter.muf." + kitSimpleName;

        if (routerMap == null) {
            MUFLog2.logError("addRouterMap error, routerMap uninitialized");
            return;
        }

        if (routerMap.containsKey(path)) {
            MUFLog2.logError("addRouterMap error, routerMap containsKey url " + kitSimpleName);
            return;
        }

        routerMap.put(path, KitRoute.create(mufKit.getClass(), path));
    }

    /**
     * Unknown receivers still get a request, but with a null route, so send reports the error
     * instead of the caller having to check.
     */
    final RouterRequest newRequest(@NonNull String sender, @NonNull String receive) {
        String path = "wrouter.muf." + receive;
        if (routerMap.containsKey(path)) {
            return new RouterRequest(sender, path, routerMap.get(path));
        }
        return new RouterRequest(sender, path, null);
    }

    final boolean containsRouter(@NonNull String receive) {
        String path = "wrouter.muf." + receive;
        return routerMap.containsKey(path);
    }

}
