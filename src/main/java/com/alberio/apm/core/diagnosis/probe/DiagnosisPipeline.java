/*
 * Builds the four-stage diagnosis chain (config, network, ping, WebSocket) for one run and copies
 * the cancel flag into the result when the chain returns. runChain fills the DNS and local-IP
 * fields, links the stages in order and starts from the config stage. cancel may be called from
 * another thread and forwards the flag to whichever stages already exist.
 */
package com.alberio.apm.core.diagnosis.probe;

import com.alberio.apm.core.diagnosis.DiagnosisConfig2;
import com.alberio.apm.core.diagnosis.DiagnosisResult;
import com.alberio.apm.core.diagnosis.DiagnosisUtils;

import java.io.IOException;

/**
 * 网络诊断引导类
 */
public final class DiagnosisPipeline {

    public Stage configStage;
    public Stage networkStage;
    public Stage pingStage;
    public WebSocketStage webSocketStage;
    public volatile boolean cancelled = false;

    private void runChain(DiagnosisResult result, DiagnosisConfig2 config, Observer observer) throws IOException {
        if (config.context != null) {
            result.dns = DiagnosisUtils.getDnsServers(config.context);
            result.localhost = DiagnosisUtils.getLocalIp();
        }

        result.manual = config.manual;

        configStage = new ConfigStage(config);
        networkStage = new NetworkStage(config);
        pingStage = new PingStage(config);
        webSocketStage = new WebSocketStage(config);

        configStage.next = networkStage;
        networkStage.next = pingStage;
        pingStage.next = webSocketStage;

        // Blocks until a stage returns false or the last stage finishes; IOExceptions thrown by a
        // stage propagate out of this method.
        configStage.runChain(observer, result);

        result.cancelled = cancelled;
    }

    public final void cancel() {
        cancelled = true;
        if (networkStage != null)
            networkStage.cancelled = true;
        if (pingStage != null)
            pingStage.cancelled = true;
        if (webSocketStage != null) {
            webSocketStage.cancelled = true;
            webSocketStage.cancel();
        }
    }
}
