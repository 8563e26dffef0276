/*
 * Takes one WsApm through the three log types, stopping and starting it between them, and uses
 * Robolectric's ShadowLog to check where ApmLog output lands. With NONE nothing is logged under
 * the caller's tag, but the SDK's own start message still reaches logcat. With ANDROID, messages
 * are logged under the caller's tag and setLevel filters out lower levels. With MUF, the message
 * shows up as "[tag] message" inside an entry rather than as an exact message under the tag.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** setLogType picks the backend of ApmLog at the start (NONE, ANDROID, MUF); ApmLog levels filter. */
@RunWith(RobolectricTestRunner.class)
public class ApmLogTypeTest {

    private static final String TAG = "LogTypeTest";

    @Test
    public void logTypePicksTheBackendAndLevelsFilter() throws Exception {
        ApmHost.prepare(null);
        // The option argument is null here; ApmHost.start later calls create again with its own
        // options and listener.
        WsApm apm = WsApm.create(ApmHost.app, "test-app-key", "test-app-secret", null);

        // Set before the first start, because the log type is picked when the SDK starts.
        apm.setLogType(WsApm.ApmLogType.NONE);
        assertEquals(2, ApmHost.start().get("event"));
        ApmLog.e(TAG, "none");
        assertFalse(logged(TAG, "none"));
        assertTrue("print still reaches logcat", logged("[WSAPM]", "APM start success."));

        restart(WsApm.ApmLogType.ANDROID);
        ApmLog.w(TAG, "android");
        assertTrue(logged(TAG, "android"));
        // Log.ERROR ranks above Log.WARN, so the next w call is filtered out and the e call gets
        // through.
        ApmLog.setLevel(Log.ERROR);
        ApmLog.w(TAG, "below the level");
        ApmLog.e(TAG, "at the level");
        assertFalse(logged(TAG, "below the level"));
        assertTrue(logged(TAG, "at the level"));

        restart(WsApm.ApmLogType.MUF);
        ApmLog.e(TAG, "muf");
        boolean viaMuf = false;
        // The MUF path does not log the exact text "muf" under TAG, so every entry is scanned for
        // the bracketed "[tag] message" form.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            viaMuf |= item.msg != null && item.msg.contains("[" + TAG + "] muf");
        }
        assertTrue(viaMuf);
        assertFalse(logged(TAG, "muf"));

        // back to logcat and to MUF again
        restart(WsApm.ApmLogType.ANDROID);
        // Going to ANDROID and back checks that the MUF backend is set up again after a session
        // that used another type.
        restart(WsApm.ApmLogType.MUF);
        ApmLog.e(TAG, "muf again");
        viaMuf = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            viaMuf |= item.msg != null && item.msg.contains("[" + TAG + "] muf again");
        }
        assertTrue(viaMuf);
    }

    /**
     * The log type only takes effect on a start, hence stop, set, start. The method then waits for
     * event 2 with error code 0.
     */
    private static void restart(WsApm.ApmLogType type) throws Exception {
        ApmHost.apm.stop();
        ApmHost.apm.setLogType(type);
        ApmHost.apm.start();
        // If no event arrives within 30 seconds, awaitEvent returns null, get throws, and the test
        // fails.
        assertEquals(0, ApmHost.awaitEvent(2, 30).get("errorCode"));
    }

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
