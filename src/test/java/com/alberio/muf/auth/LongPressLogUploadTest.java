/*
 * Tests MUF's long-press hook end to end. A kit logs one line, then the test waits until new
 * activities get MUF's WindowCallbackWrapper and feeds touches through that wrapper while
 * advancing Robolectric's main-looper clock. A press lifted after 2 seconds must leave logging on
 * the first file. A press held for 5 seconds must put that log, with a muf-debug sidecar, into the
 * upload folder and start a second log file.
 */
package com.alberio.muf.auth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFLog;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.RecordingKit;
import com.alberio.muf.server.auth.AuthResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Holding a finger on any window for 5 seconds uploads this session's log files. */
@RunWith(RobolectricTestRunner.class)
public class LongPressLogUploadTest {

    /**
     * Returns the first file, in listing order, whose name contains the given text, skipping the
     * .fields sidecar that holds the same upload's form fields; null while nothing matches.
     */
    private static File upload(String nameContains) {
        for (File f : ExampleApp.stubs.uploadDir.listFiles()) {
            if (f.getName().contains(nameContains) && !f.getName().endsWith(".fields")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Builds an event at (10, 10) with down time and event time both now and sends it through the
     * window's callback, so it passes through MUF's wrapper as a real touch would.
     */
    private static void touch(Window window, int action) {
        long now = SystemClock.uptimeMillis();
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void fiveSecondPressUploadsTheSessionLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        MUFEngine.registKit(app, RecordingKit.class);
        MufEngine.applyConfig(AuthResult.parse(KitLogFileTest.SERVER_DEBUG_CONFIG));
        new MUFLog(RecordingKit.class, MUFLogLevel.INFO).logInfo("session line");
        File log = KitLogFileTest.awaitKitLog(0, "session line", 10);
        assertNotNull(log);

        // MUF hooks activities from the main thread once its start has run there
        Window window = null;
        // Runs up to 50 rounds about 100 ms apart; each round runs pending main-thread work, then
        // builds a fresh activity and checks its window again.
        for (int i = 0; i < 50 && (window == null || !(window.getCallback() instanceof WindowCallbackWrapper)); i++) {
            ShadowLooper.idleMainLooper();
            window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
            Thread.sleep(100);
        }
        assertTrue(window.getCallback() instanceof WindowCallbackWrapper);

        // Short press: 2 seconds of looper time pass between down and up, which is below the
        // 5-second hold; then 5 more seconds pass with the finger lifted.
        touch(window, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(window, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // an upload would have moved the loggers on to new files at once
        assertNull("a short press uploaded logs", KitLogFileTest.awaitKitLog(1, "", 0));

        // Long press: a down with no up, then 5 seconds of looper time; the upload is then awaited
        // in real time, checking the folder every 200 ms for up to 20 seconds.
        touch(window, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        File stored = null;
        for (long end = System.currentTimeMillis() + 20_000; stored == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            stored = upload(log.getName());
        }
        assertNotNull("session log not uploaded", stored);
        assertTrue(KitLogFileTest.read(stored).contains("I RecordingKit session line"));
        assertTrue(KitLogFileTest.read(new File(stored.getPath() + ".fields")).contains("type=muf-debug\n"));
        // the loggers move on to new files
        assertNotNull(KitLogFileTest.awaitKitLog(1, "", 5));
    }
}
