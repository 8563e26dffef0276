/*
 * Starts the agent with two Base64-encoded regexes: a black list matching any URL containing
 * /private/, and a white list matching loopback URLs under /filter/. It then requests one URL for
 * each case: black-listed, outside the white list, and kept. Only the kept URL may produce a
 * record.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The served blackUrlRegex / whiteUrlRegex (Base64) decide which URLs are collected: a URL must
 * match the white list when there is one, and must not match the black list, which wins.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {

    @Before
    public void start() throws Exception {
        // logPer 1 keeps every record, so a missing record can only come from the URL filters, not
        // from sampling.
        HttpTarget.startApm("{\"enableSDK\":true,\"moduleStatus\":\"100000000\","
                + "\"logPolicy\":{\"userPer\":100,\"logPer\":1},"
                + "\"blackUrlRegex\":\"" + base64(".*/private/.*") + "\","
                + "\"whiteUrlRegex\":\"" + base64("http://127\\.0\\.0\\.1:[0-9]+/filter/.*") + "\"}");
    }

    @Test
    public void onlyWhiteListedUrlsOffTheBlackListAreRecorded() throws Exception {
        String kept = HttpTarget.url("/filter/kept/ok");
        String black = HttpTarget.url("/filter/private/ok");
        String notWhite = HttpTarget.url("/elsewhere/ok");
        // The kept URL is requested last, and its record is awaited before the two zero counts are
        // checked.
        for (String url : new String[] {black, notWhite, kept}) {
            try (InputStream in = WsURLConnectionInstrumentation.openConnection(new URL(url)).getInputStream()) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertNotNull("no HTTP record for " + kept + " in " + HttpTarget.records(), HttpTarget.awaitRecord(kept, 5));
        assertEquals(0, HttpTarget.countRecords(black));
        assertEquals(0, HttpTarget.countRecords(notWhite));
    }

    private static String base64(String regex) {
        // Encodes the regex's UTF-8 bytes with the standard Base64 alphabet, the form the
        // configuration fields use.
        return Base64.getEncoder().encodeToString(regex.getBytes(StandardCharsets.UTF_8));
    }
}
