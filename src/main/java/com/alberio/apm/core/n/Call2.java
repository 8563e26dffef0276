package com.alberio.apm.core.n;

import com.alberio.apm.core.collect.CollectBean;

/**
 * One request ready to run once, with the timing record its interceptors fill.
 */
public interface Call2 {

    Request2 request();

    /**
     * Runs the request on the client's dispatcher; the listener hears exactly one outcome.
     */
    void enqueue(HttpResponseListener listener);

    void cancel();

    /**
     * The record of this call: times, status, content type and length, failure remark.
     */
    CollectBean getCollectBean();
}
