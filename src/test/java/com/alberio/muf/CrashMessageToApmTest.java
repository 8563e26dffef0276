/*
 * Starts APM through ApmHost with a crash kit present and waits until that kit starts, with the
 * ANR watchdog confirmed still running. It then crashes a worker thread and waits up to 10 seconds
 * for the watchdog's stopped flag to become true.
 */
package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.anr.AnrStateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/**
 * On a crash MUFCrashKit sends WSAPMKit a kit message, and APM's CrashMsgHandler stops the ANR
 * watchdog so the dying main thread is not taken for an ANR.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashMessageToApmTest {

    @Test
    public void crashMessageStopsTheAnrWatchdog() throws Exception {
        // A default handler that discards the crash is installed first, so the crash kit has one
        // to pass the worker's exception on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        ApmHost.prepare(null);
        Settings.System.putInt(ApmHost.app.getContentResolver(), "airplane_mode_on", 0);
        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), 2, end.get("event"));
        MUFCrashKit kit = MUFEngine.getKit(MUFCrashKit.class);
        long until = System.currentTimeMillis() + 10_000;
        while (!kit.start() && System.currentTimeMillis() < until) {
            // Under Robolectric, work posted to the main looper runs only when the looper is
            // idled, so each pass idles it before checking again.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checked before the crash, so a later true value can only come from the crash message.
        assertFalse(AnrStateHolder.getInstance().watchDog.stopped);

        new Thread(() -> {
            throw new IllegalStateException("crash while APM runs");
        }).start();

        for (until = System.currentTimeMillis() + 10_000;
             !AnrStateHolder.getInstance().watchDog.stopped && System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(AnrStateHolder.getInstance().watchDog.stopped);
    }
}
