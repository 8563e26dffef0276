/*
 * Dns wrapper that times lookups for whichever transaction it currently holds. installDns uses
 * reflection to swap the client's private dns field for a wrapper with no state.
 * installDnsForTransaction either wraps the existing Dns with the given state or, if it is already
 * wrapped, points the existing wrapper at the new state. Because one wrapper serves the whole
 * client, a lookup is attributed to the state that was set last.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.Dns;
import com.squareup.okhttp.OkHttpClient;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class WsOkhttp2Dns implements Dns {

    private Dns delegate;

    /**
     * Replaced per transaction by setTransactionState; while it is null, lookup only forwards to
     * the delegate.
     */
    private WsTransactionState transactionState;

    private WsOkhttp2Dns(Dns delegate, WsTransactionState state) {
        this.delegate = delegate;
        this.transactionState = state;
    }

    private void setTransactionState(WsTransactionState state) {
        this.transactionState = state;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        WsTransactionState state = transactionState;
        long start = System.currentTimeMillis();
        // An exception from the delegate passes straight through, and no timing is stored.
        List<InetAddress> addressList = delegate.lookup(host);
        long lookupTime = System.currentTimeMillis() - start;
        InetAddress inetAddress = null;

        if (state != null) {
            // Only the first positive timing is kept: a state with a DNS time of 0 or -1 takes
            // this lookup, while one already above 0 is left as it is.
            if (state.getDnsTime() <= 0L) {
                state.setDnsTime(lookupTime);

            }
            // The destination host is recorded only when exactly one address comes back; with
            // several addresses it stays unset.
            if (addressList != null && addressList.size() == 1) {
                inetAddress = addressList.get(0);
                state.setDestHost(inetAddress.getHostAddress());
            }
        }

        return addressList;
    }

    static void installDns(OkHttpClient client) {

        if (client == null) {
            return;
        }

        // A null Dns is replaced with Dns.SYSTEM first, so there is always a delegate to wrap.
        if (client.getDns() == null) {
            client.setDns(Dns.SYSTEM);
        }

        if (client.getDns() == null || client.getDns() instanceof WsOkhttp2Dns) {
            return;
        }

        try {
            // Reflection writes the private dns field directly. Any failure is swallowed, and the
            // client keeps its current Dns.
            Field dnsField = OkHttpClient.class.getDeclaredField("dns");

            dnsField.setAccessible(true);

            dnsField.set(client, new WsOkhttp2Dns(client.getDns(), null));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
    }

    static void installDnsForTransaction(OkHttpClient client, WsTransactionState state) {

        // Nothing is done for a null client, a non-collecting state, or a client whose Dns is
        // null.
        if (client == null || !state.isEnableCollect()) {
            return;
        }

        if (client.getDns() != null) {
            if (!(client.getDns() instanceof WsOkhttp2Dns)) {
                try {
                    Field dnsField = OkHttpClient.class.getDeclaredField("dns");
                    dnsField.setAccessible(true);
                    dnsField.set(client, new WsOkhttp2Dns(client.getDns(), state));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                }
            } else {
                ((WsOkhttp2Dns) client.getDns()).setTransactionState(state);
            }
        }
    }

}
