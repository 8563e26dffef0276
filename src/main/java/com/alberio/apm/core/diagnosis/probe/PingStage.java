/*
 * Third stage: obtains ping statistics, either taken from a prior diagnosis in the config or
 * measured by pinging every fallback host in parallel, then grades them into a ping code. The
 * chain continues only when ping items exist, fewer than four hosts lost every packet, and the
 * config has URLs for the WebSocket stage. onPingEnd fires after grading, but not when cancelled
 * or when pingAll throws.
 */
package com.alberio.apm.core.diagnosis.probe;

import com.alberio.apm.core.diagnosis.DiagnosisConfig2;
import com.alberio.apm.core.diagnosis.DiagnosisException;
import com.alberio.apm.core.diagnosis.DiagnosisResult;
import com.alberio.apm.core.diagnosis.DiagnosisUtils;
import com.alberio.apm.core.diagnosis.PingResult;
import com.alberio.apm.core.diagnosis.PingTask;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class PingStage extends Stage {
    /**
     * Thresholds for evaluate: a code is chosen once the count of matching hosts reaches the
     * value.
     */
    private final int minFailedHosts = 4;
    private final int minLossHosts = 2;
    private final int minSlowHosts = 2;
    private final int minBadHosts = 1;
    private List<String> hosts;
    private DiagnosisConfig2 config;

    public PingStage(DiagnosisConfig2 config) {
        this.config = config;
        this.hosts = config.fallbackHosts;
    }

    private static int lossPercent(int total, int received) {
        return (total - received) * 100 / total;
    }

    @Override
    public final boolean execute(DiagnosisResult result) throws IOException {
        if (cancelled) {
            return false;
        }
        observer.onPingStart();

        // When the config carries a previous result, no pings are sent and that result is passed
        // to mergeResults together with this one.
        DiagnosisResult diagnosis = config.diagnosis;
        if (diagnosis != null) {
            DiagnosisUtils.mergeResults(diagnosis, result);
        } else {
            pingAll(result);
        }

        return evaluate(result);
    }

    private boolean evaluate(DiagnosisResult result) {
        if (cancelled) {
            return false;
        }

        boolean success = false;

        int failedHosts = 0;    // host丢包率为100的个数
        int lossHosts = 0;      // host丢包率不为0且小于100的个数
        int slowHosts = 0;      // host rtt大于150的个数
        int badHosts = 0;       // host 抖动超过50%的个数

        // With no ping items, success stays false and no code is set, so the chain stops here.
        if (result.maspItems.size() > 0) {
            synchronized (result.maspItems) {
                for (PingResult res : result.maspItems) {
                    int loss = res.lossRate;

                    if (loss >= 100) {
                        failedHosts++;
                    } else if (loss > 0) {
                        lossHosts++;
                    }

                    if (res.avgRtt > 150) {
                        slowHosts++;
                    }

                    int base;

                    // Jitter is judged only when an RTT is above 150, as the spread relative to
                    // maxRtt; e.g. min 60, max 200 gives (200-60)*100/200 = 70%, which counts the
                    // host as bad.
                    if (res.minRtt > 150 || res.maxRtt > 150) {
                        base = res.maxRtt;

                        int jitterPercent = (base - res.minRtt) * 100 / base;
                        if (jitterPercent > 50) {
                            badHosts++;
                        }

                    }
                }
            }

            success = true;

            // Codes are checked in priority order and only the first match is set; e.g. one failed
            // host plus one lossy host reaches minLossHosts and gives 3002 even if hosts are also
            // slow. Only 3001 makes the stage fail.
            if (failedHosts >= minFailedHosts) {
                result.setPingCode(3001);
                success = false;
            } else {
                if (failedHosts + lossHosts >= minLossHosts) {
                    result.setPingCode(3002);
                } else if (slowHosts >= minSlowHosts) {
                    result.setPingCode(3003);
                } else if (badHosts >= minBadHosts) {
                    result.setPingCode(3004);
                }
            }

        }
        // 3000 is written only when no code is on the result yet, so a 3002–3004 warning set above
        // is kept.
        if (success && result.pingCode == 0) {
            result.setPingCode(3000);
        }

        observer.onPingEnd(result);

        // Without URLs the WebSocket stage has nothing to probe, and it iterates config.urls
        // directly, so the chain stops even after a good ping.
        if (config.urls == null || config.urls.size() == 0) {
            success = false;
        }

        return success;
    }

    private void pingAll(final DiagnosisResult result) throws IOException {
        // One count per host; each callback counts down once, on result or on error, so await
        // returns only after every host has reported. An empty host list releases at once.
        final CountDownLatch latch = new CountDownLatch(hosts.size());
        final List<DiagnosisException> errors = new LinkedList<>();

        for (String host : hosts) {
            DiagnosisUtils.runOnDiagnoseThread(new PingTask(host,
                new PingTask.PingCallback() {
                    @Override
                    public void onResult(List<PingResult> pingResults) {
                        result.maspItems.addAll(pingResults);
                        latch.countDown();
                    }

                    @Override
                    public void onError(DiagnosisException e) {
                        errors.add(e);
                        latch.countDown();
                    }
                }));
        }

        try {
            // 等待所有ping 执行完成
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            result.sdkCode = 1001;
            throw DiagnosisException.ofClientError(e);
        } finally {
            // Only the first error is rethrown, after the wait ends; sdkCode 1001 marks a
            // client-side failure.
            if (errors.size() > 0) {
                result.sdkCode = 1001;
                throw errors.get(0);
            }
        }
    }
}
