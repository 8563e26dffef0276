/*
 * Runs a callback before WebView.destroy(). hookWebView replaces the WebView's private mProvider
 * field with a dynamic proxy for WebViewProvider, and the proxy's ProxyHandler forwards calls to
 * the original provider. The field is resolved once in the static block, and if that fails
 * hookWebView does nothing. hookedViews records which views are already wrapped so no view is
 * wrapped twice.
 */
package com.alberio.apm.agent.impl.utils;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.crypto.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

public final class LifecycleUtils {

    private static final String TAG = "WebViewHook";

    /**
     * Weak keys let hooked WebViews be garbage-collected; the Boolean value is only a marker.
     */
    private static final WeakHashMap<WebView, Object> hookedViews = new WeakHashMap<WebView, Object>();

    private static Field providerField;

    static {
        try {
            providerField = ReflectionUtils.getDeclaredField(WebView.class, "mProvider");
            providerField.setAccessible(true);
        } catch (Throwable e) {
            ApmLog.e(TAG, "hookWebView error: " + e.getMessage());
        }
    }

    // Replaces the WebView's provider with a proxy that reports destroy() calls
    public static void hookWebView(WebView view, Runnable onDestroy) {
        // A repeat call for an already hooked view returns early, so the first callback stays in
        // place.
        if (view == null || hookedViews.containsKey(view)) {
            return;
        }

        if (providerField == null) {
            return;
        }

        try {
            Object provider = providerField.get(view);
            Object proxied =
                    Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                            new Class[]{ReflectionUtils.forName("android.webkit.WebViewProvider")},
                            new ProxyHandler(provider, onDestroy));
            providerField.set(view, proxied);
            // The view is marked only after the swap succeeds, so a failed attempt can be tried
            // again.
            hookedViews.put(view, Boolean.TRUE);
        } catch (Exception e) {
            ApmLog.e(TAG, "hookWebView error: " + e.getMessage());
        }
    }

    public static final class ProxyHandler implements InvocationHandler {

        private Object target;

        private Runnable onDestroy;

        public ProxyHandler(Object target, Runnable onDestroy) {
            this.target = target;
            this.onDestroy = onDestroy;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            // The match is by name and void return type only. When onDestroy is null, every call,
            // destroy included, is forwarded unchanged.
            if ("destroy".equals(method.getName()) && method.getReturnType() == void.class && onDestroy != null) {
                onDestroy.run();
                // If the calling thread has no Looper, the callback still runs and destroy is then
                // forwarded at once below.
                final Looper myLooper = Looper.myLooper();
                if (myLooper != null) {
                    // The real destroy runs slightly later so the callback can still use the view
                    new Handler(myLooper).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(target, args);
                            } catch (Exception e) {
                                ApmLog.e(TAG, "hookWebView invoke destroy error: " + e.getMessage());
                            }
                        }
                    }, 100);
                    // The proxy returns immediately; the real destroy runs about 100 ms later on
                    // the same looper with the original arguments.
                    return null;
                }
            }

            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the provider's own exception to the caller, as an unproxied
                // call would.
                throw e.getCause();
            }
        }
    }
}
