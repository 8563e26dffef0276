/*
 * Checks PingProber in two ways: fixed ping summaries go through its private static parse method
 * by reflection, and one live ping goes to the loopback host. Each parsed result is compared on
 * loss and on min/avg/max RTTs rounded to whole milliseconds. Output with no replies, or with no
 * summary at all, must give 100% loss and -1 for each RTT. Host strings that a shell or ping could
 * misread must make ping throw MalformedURLException.
 */
package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alberio.apm.core.diagnosis.PingProber;
import com.alberio.apm.core.diagnosis.PingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.MalformedURLException;

/** The ping stage's rules: the system ping's summary read into loss and RTTs, and the host check. */
@RunWith(RobolectricTestRunner.class)
public class PingProberTest {

    /**
     * Looked up as parse(String, String) and invoked with a null receiver, so it must stay static
     * and take the host first and the output second; the host is fixed because only the numbers
     * are checked.
     */
    private static PingResult parse(String output) throws Exception {
        Method parse = PingProber.class.getDeclaredMethod("parse", String.class, String.class);
        parse.setAccessible(true);
        return (PingResult) parse.invoke(null, "host", output);
    }

    private static void assertResult(PingResult result, int loss, int min, int avg, int max) {
        assertEquals(loss, result.lossRate);
        assertEquals(min, result.minRtt);
        assertEquals(avg, result.avgRtt);
        assertEquals(max, result.maxRtt);
    }

    @Test
    public void readsLossAndRoundedRttsFromIputilsAndBusyboxSummaries() throws Exception {
        // Rounding is to the nearest millisecond with halves going up: 0.046 gives 0, 1.500 gives
        // 2, and 2.449 gives 2. The second summary gives 10.2 to 10, 150.4 to 150 and 300.6 to
        // 301.
        assertResult(parse("--- 127.0.0.1 ping statistics ---\n"
                + "5 packets transmitted, 5 received, 0% packet loss, time 812ms\n"
                + "rtt min/avg/max/mdev = 0.046/1.500/2.449/0.014 ms\n"), 0, 0, 2, 2);
        assertResult(parse("5 packets transmitted, 3 received, 40% packet loss, time 4005ms\n"
                + "rtt min/avg/max/mdev = 10.2/150.4/300.6/5.0 ms\n"), 40, 10, 150, 301);
        // Busybox form: "packets received", and a "round-trip min/avg/max" line with no mdev
        // column.
        assertResult(parse("--- 10.0.0.1 ping statistics ---\n"
                + "5 packets transmitted, 4 packets received, 20% packet loss\n"
                + "round-trip min/avg/max = 1.0/2.0/3.0 ms\n"), 20, 1, 2, 3);
    }

    @Test
    public void givesFullLossAndUnmeasuredRttsWithoutReplies() throws Exception {
        // This summary has a "+5 errors" field and no rtt line, yet it must still read as 100%
        // loss with -1 RTTs.
        PingResult none = parse("5 packets transmitted, 0 received, +5 errors, 100% packet loss, time 4004ms\n");
        assertResult(none, 100, -1, -1, -1);
        assertFalse(none.isReachable());
        // Output with no summary at all is also treated as total loss.
        assertResult(parse("ping: unknown host nowhere\n"), 100, -1, -1, -1);
    }

    @Test
    public void pingsALoopbackHostWithTheSystemPing() throws Exception {
        // Needs a system ping on the machine that runs the test; only the order min <= avg <= max
        // is checked, since loopback timings vary.
        PingResult result = PingProber.ping("127.0.0.1");
        assertEquals("127.0.0.1", result.host);
        assertEquals(0, result.lossRate);
        assertTrue(result.isReachable());
        assertTrue(result.minRtt >= 0 && result.minRtt <= result.avgRtt && result.avgRtt <= result.maxRtt);
    }

    @Test
    public void refusesAHostThatWouldBeReadAsAnOption() throws Exception {
        // In order, the cases are a leading dash, an empty string, a space, and a shell separator.
        for (String host : new String[] {"-f", "", "a b", "127.0.0.1;reboot"}) {
            try {
                PingProber.ping(host);
                fail(host);
            } catch (MalformedURLException expected) {
                // not run
            }
        }
    }
}
