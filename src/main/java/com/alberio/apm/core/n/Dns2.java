/*
 * Turns a host name into the IP addresses a connection can dial.
 */
package com.alberio.apm.core.n;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface Dns2 {

    List<InetAddress> lookup(String host) throws UnknownHostException;
}
