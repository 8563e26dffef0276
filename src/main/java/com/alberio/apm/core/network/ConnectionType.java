package com.alberio.apm.core.network;

/**
 * Kind of the active network connection, as ConnectionMonitor reports it.
 */
public enum ConnectionType {
    CONNECTION_NONE,
    CONNECTION_WIFI,
    CONNECTION_MOBILE,
    CONNECTION_OTHER
}
