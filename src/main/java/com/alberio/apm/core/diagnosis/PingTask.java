/*
 * Pings a primary address and, if it is unreachable, backup addresses until one answers, then
 * passes every attempt's result in order to a callback; any exception goes to onError as a client
 * error instead. The callback may be null, in which case results and errors are dropped.
 */
package com.alberio.apm.core.diagnosis;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

/**
 * ping 异步任务
 */
public final class PingTask implements Runnable {
    private final String url;

    private final List<String> backupUrls;

    private final PingCallback callback;


    public PingTask(String url, PingCallback callback) {
        this.url = url;
        this.callback = callback;
        backupUrls = null;
    }

    public PingTask(String url, List<String> backupUrls, PingCallback callback) {
        this.url = url;
        this.callback = callback;
        this.backupUrls = backupUrls;
    }

    @Override
    final public void run() {
        try {
            List<PingResult> results = new LinkedList<>();
            PingResult result = PingProber.ping(url);
            results.add(result);
            // 主地址不可达时依次尝试备用地址, 直到有一个可达
            if (!result.isReachable() && backupUrls != null && backupUrls.size() > 0) {
                for (String backupUrl : backupUrls) {
                    if (!TextUtils.isEmpty(backupUrl)) {
                        result = PingProber.ping(backupUrl);
                        results.add(result);
                        if (result.isReachable()) {
                            break;
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onResult(results);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(DiagnosisException.ofClientError(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(DiagnosisException.ofClientError(e));
            }
        }
    }

    public interface PingCallback {

        void onResult(List<PingResult> value);

        void onError(DiagnosisException cause);
    }
}
