/*
 * Starts the agent with userPer 100 and logPer 3, makes six requests under one URL prefix through
 * WsURLConnectionInstrumentation, then counts the records that contain the quoted prefix. Six
 * requests in blocks of three must leave exactly two records.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;

import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/**
 * HTTP sampling: logPer 3 (the report engine's concurrency) keeps exactly one HTTP record out of
 * each block of three.
 */
@RunWith(RobolectricTestRunner.class)
public class SamplingTest {

    @Test
    public void oneRecordInEachBlockOfLogPerIsKept() throws Exception {
        HttpTarget.startApm("{\"enableSDK\":true,\"moduleStatus\":\"100000000\","
                + "\"logPolicy\":{\"userPer\":100,\"logPer\":3}}");
        String prefix = HttpTarget.url("/sampled/");
        // Each request uses a different URL, /sampled/0/ok through /sampled/5/ok, so each one is a
        // separate record under the shared prefix.
        for (int i = 0; i < 6; i++) {
            try (InputStream in = WsURLConnectionInstrumentation.openConnection(new URL(prefix + i + "/ok")).getInputStream()) {
                in.readAllBytes();
            }
        }
        long end = System.currentTimeMillis() + 5000;
        int kept = 0;
        // Polls every 50 ms for up to 5 seconds until two records appear, then waits another 300
        // ms so any further record has time to arrive before the exact count is checked.
        while (System.currentTimeMillis() < end && kept < 2) {
            kept = count(prefix);
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(HttpTarget.records().toString(), 2, count(prefix));
    }

    private static int count(String prefix) throws Exception {
        int n = 0;
        for (String line : HttpTarget.records()) {
            // Matching with a leading quote counts only records in which the prefix starts a
            // quoted field.
            if (line.contains("\"" + prefix)) {
                n++;
            }
        }
        return n;
    }
}
