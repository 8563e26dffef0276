/*
 * One step of the request pipeline: intercept receives a chain, may change the request, and calls
 * proceed to pass it to the next step, returning that step's response.
 */
package com.alberio.apm.core.n;

import java.io.IOException;

public interface Interceptor2 {

    Response2 intercept(Interceptor2.Chain chain) throws IOException;

    interface Chain {

        Request2 getRequest();

        Response2 proceed(Request2 request) throws IOException;

        Connection2 getConnection();

        Call2 getCall();

        int connectTimeoutMillis();

        Interceptor2.Chain withConnectTimeout();

        int readTimeoutMillis();

        Interceptor2.Chain withReadTimeout();

        int writeTimeoutMillis();

        Interceptor2.Chain withWriteTimeout();
    }
}
