/*
 * Wraps an OkHttp 3 EventListener to stamp phase times onto the WsOkHttp3EventTraceData held by
 * the request's WsTransactionState tag. callStart attaches new trace data when the tag has none.
 * Every later hook finds that data again through getEventData and records nothing when the request
 * has no such tag or no data. Each hook records first and then forwards to the delegate, so the
 * wrapped listener still sees every event. DNS start, DNS end and connect start keep the first
 * value seen, while the other fields take the latest event.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsOkHttp3EventTraceData;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hooked event listener reference.
 */
public class WsEventListenerExt extends EventListener {

    private EventListener delegate;

    public WsEventListenerExt(EventListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void callStart(@NotNull Call call) {

        // On OkHttp 3.11 and later the typed tag lookup is used. On older versions the plain tag
        // is used only when it is a WsTransactionState.
        Object tag = WsOkhttp3Utils.hasAbove311TagMethod() ? call.request().tag(WsTransactionState.class) : call.request().tag();
        WsTransactionState transactionState = tag instanceof WsTransactionState ? (WsTransactionState) tag : null;

        // Existing data is kept rather than replaced, so earlier timings on the same state
        // survive.
        if (transactionState != null && transactionState.getData() == null) {
            transactionState.setData(new WsOkHttp3EventTraceData());
        }
        delegate.callStart(call);
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domainName) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        // The 0 check means later dnsStart events for the same call leave the stored time
        // unchanged.
        if (traceData != null && traceData.getDnsStart() == 0) {
            traceData.setDnsStart(System.currentTimeMillis());
        }

        delegate.dnsStart(call, domainName);
    }

    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        // First-only as well, matching dnsStart.
        if (traceData != null && traceData.getDnsEnd() == 0) {
            traceData.setDnsEnd(System.currentTimeMillis());
        }
        delegate.dnsEnd(call, domainName, inetAddressList);
    }

    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {

        WsOkHttp3EventTraceData traceData = getEventData(call);

        // Start time and host come from the first connect attempt only. The host is the IP text
        // from getHostAddress and stays unset when the socket address is unresolved, in which case
        // getAddress() returns null.
        if (traceData != null && traceData.getConnectStart() == 0) {
            traceData.setConnectStart(System.currentTimeMillis());
            InetAddress inetAddress = inetSocketAddress.getAddress();

            if (inetAddress != null) {
                String host = inetAddress.getHostAddress();
                traceData.setHost(host);
            }
        }

        delegate.connectStart(call, inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // Overwritten on every handshake start, so the latest one is kept.
            traceData.setSslStart(System.currentTimeMillis());
        }
        delegate.secureConnectStart(call);
    }

    @Override
    public void secureConnectEnd(@NotNull Call call, @Nullable Handshake handshake) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            traceData.setSslEnd(System.currentTimeMillis());
        }
        delegate.secureConnectEnd(call, handshake);
    }

    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // connectEnd is also written by connectFailed and connectionAcquired, so whichever of
            // these runs last for the call sets the value.
            traceData.setConnectEnd(System.currentTimeMillis());
        }
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    /**
     * 更新 连接结束事件时间
     */
    @Override
    public void connectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        WsOkHttp3EventTraceData traceData = getEventData(call);

        if (traceData != null) {
            traceData.setConnectEnd(System.currentTimeMillis());
        }

        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // Runs whether or not this call opened the connection, so the host taken from the
            // connection's socket replaces any host set by connectStart.
            traceData.setConnectEnd(System.currentTimeMillis());
            InetAddress inetAddress = connection.socket().getInetAddress();
            if (inetAddress != null) {
                String host = connection.socket().getInetAddress().getHostAddress();
                traceData.setHost(host);
            }
        }

        delegate.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(@NotNull Call call, @NotNull Connection connection) {
        delegate.connectionReleased(call, connection);
    }

    @Override
    public void requestHeadersStart(@NotNull Call call) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // The send phase starts at the request headers.
            traceData.setSendStart(System.currentTimeMillis());
        }
        delegate.requestHeadersStart(call);
    }

    @Override
    public void requestHeadersEnd(@NotNull Call call, @NotNull Request request) {

        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // When the request has a body, requestBodyEnd later overwrites this, so sendEnd marks
            // the end of the body; requestFailed can also overwrite it.
            traceData.setSendEnd(System.currentTimeMillis());
        }

        delegate.requestHeadersEnd(call, request);
    }

    @Override
    public void requestBodyStart(@NotNull Call call) {
        // Body start is not recorded; the send phase already began at requestHeadersStart.
        delegate.requestBodyStart(call);
    }

    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            traceData.setSendEnd(System.currentTimeMillis());
        }
        delegate.requestBodyEnd(call, byteCount);
    }

    @Override
    public void responseHeadersStart(@NotNull Call call) {
        delegate.responseHeadersStart(call);
    }

    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // Waiting ends when the response headers arrive.
            traceData.setWaitingEnd(System.currentTimeMillis());
        }
        delegate.responseHeadersEnd(call, response);
    }

    @Override
    public void responseBodyStart(@NotNull Call call) {
        delegate.responseBodyStart(call);
    }

    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // responseFailed also writes this field, so a failed body read stores its failure time
            // here instead.
            traceData.setReceivingEnd(System.currentTimeMillis());
        }
        delegate.responseBodyEnd(call, byteCount);
    }

    @Override
    public void callEnd(@NotNull Call call) {
        // Call end and call failure are forwarded without recording anything.
        delegate.callEnd(call);
    }

    @Override
    public void callFailed(@NotNull Call call, @NotNull IOException ioe) {
        delegate.callFailed(call, ioe);
    }

    @Override
    public void cacheConditionalHit(@NotNull Call call, @NotNull Response cachedResponse) {
        delegate.cacheConditionalHit(call, cachedResponse);
    }

    @Override
    public void cacheHit(@NotNull Call call, @NotNull Response response) {
        delegate.cacheHit(call, response);
    }

    @Override
    public void cacheMiss(@NotNull Call call) {
        delegate.cacheMiss(call);
    }

    @Override
    public void canceled(@NotNull Call call) {
        delegate.canceled(call);
    }

    @Override
    public void proxySelectEnd(@NotNull Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        delegate.proxySelectEnd(call, url, proxies);
    }

    @Override
    public void proxySelectStart(@NotNull Call call, @NotNull HttpUrl url) {
        delegate.proxySelectStart(call, url);
    }

    @Override
    public void requestFailed(@NotNull Call call, @NotNull IOException ioe) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            // A failed send still closes the send phase, using the time of the failure.
            traceData.setSendEnd(System.currentTimeMillis());
        }
        delegate.requestFailed(call, ioe);
    }

    @Override
    public void responseFailed(@NotNull Call call, @NotNull IOException ioe) {
        WsOkHttp3EventTraceData traceData = getEventData(call);
        if (traceData != null) {
            traceData.setReceivingEnd(System.currentTimeMillis());
        }
        delegate.responseFailed(call, ioe);
    }

    @Override
    public void satisfactionFailure(@NotNull Call call, @NotNull Response response) {
        delegate.satisfactionFailure(call, response);
    }


    /**
     * Uses the same tag lookup as callStart. It returns null when the request carries no
     * WsTransactionState or callStart has not attached data, and every hook then skips recording.
     */
    private static WsOkHttp3EventTraceData getEventData(Call call) {
        Object tag = WsOkhttp3Utils.hasAbove311TagMethod() ? call.request().tag(WsTransactionState.class) : call.request().tag();
        WsTransactionState transactionState = tag instanceof WsTransactionState ? (WsTransactionState) tag : null;
        if (transactionState != null) {
            return transactionState.getData();
        } else {
            return null;
        }
    }
}
