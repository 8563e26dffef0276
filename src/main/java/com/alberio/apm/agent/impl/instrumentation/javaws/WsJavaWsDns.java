/*
 * Wraps another DNS resolver and stores how many milliseconds each lookup took in the transaction
 * state; a lookup that throws records no time.
 */
package com.alberio.apm.agent.impl.instrumentation.javaws;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.java_websocket.client.DnsResolver;

class WsJavaWsDns implements DnsResolver {
    private final DnsResolver delegate;
    private final WsTransactionState transactionState;

    public WsJavaWsDns(DnsResolver delegate, WsTransactionState transactionState) {
        this.delegate = delegate;
        this.transactionState = transactionState;
    }

    @Override
    public InetAddress resolve(URI uri) throws UnknownHostException {

        // Wall-clock difference around the delegate call, e.g. 1000 to 1035 gives 35 ms.
        long time = System.currentTimeMillis();
        InetAddress resolve;
        resolve = delegate.resolve(uri);
        time = System.currentTimeMillis() - time;
        transactionState.setDnsTime(time);
        return resolve;
    }
}
