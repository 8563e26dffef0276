package com.alberio.apm.core.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alberio.apm.core.ApmLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connectivity broadcasts of the application and tells every listener when the type
 * of the active connection changes. Listeners are added with addListener and removed with
 * removeListener; a new listener is told the current type at once.
 */
public final class ConnectionMonitor {

    private static final String TAG = "[WSAPM]-ConnectionMonitor";

    public interface ConnectionListener {
        /**
         * @param type                 the new connection type
         * @param recentDisconnectTime when the connection was last lost (epoch ms), 0 if never
         */
        void onConnectionTypeChanged(ConnectionType type, long recentDisconnectTime);
    }

    private static ConnectionMonitor instance;

    private final Context context;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private ConnectionType currentType;
    private long recentDisconnectTime;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private ConnectionMonitor(Context context) {
        this.context = context;
    }

    /**
     * Starts watching the connectivity of the application; later calls do nothing.
     */
    public static void register(Application application) {
        getInstance(application);
    }

    /**
     * The context is used only by the first call, which starts watching.
     */
    public static synchronized ConnectionMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionMonitor(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    public void addListener(ConnectionListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        ConnectionType type;
        long disconnectTime;
        synchronized (this) {
            type = currentType;
            disconnectTime = recentDisconnectTime;
        }
        if (type != null) {
            listener.onConnectionTypeChanged(type, disconnectTime);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    private void start() {
        synchronized (this) {
            currentType = readType();
        }
        try {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            ApmLog.e(TAG, "register connectivity receiver error: " + e.getMessage());
        }
    }

    private void update() {
        ConnectionType type = readType();
        long disconnectTime;
        synchronized (this) {
            if (type == null || type == currentType) {
                return;
            }
            if (type == ConnectionType.CONNECTION_NONE) {
                recentDisconnectTime = System.currentTimeMillis();
            }
            currentType = type;
            disconnectTime = recentDisconnectTime;
        }
        for (ConnectionListener listener : listeners) {
            listener.onConnectionTypeChanged(type, disconnectTime);
        }
    }

    /**
     * Null when the type cannot be read (for example without ACCESS_NETWORK_STATE).
     */
    private ConnectionType readType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return ConnectionType.CONNECTION_NONE;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionType.CONNECTION_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return ConnectionType.CONNECTION_MOBILE;
                default:
                    return ConnectionType.CONNECTION_OTHER;
            }
        } catch (Throwable e) {
            ApmLog.e(TAG, "read connection type error: " + e.getMessage());
            return null;
        }
    }
}
