/*
 * Receives the outcome of an enqueued call, as a failure or a response.
 */
package com.alberio.apm.core.n;

import java.io.IOException;

public interface HttpResponseListener {

    void onFailure(Call2 call, IOException e);

    void onResponse(Call2 call, Response2 response);
}
