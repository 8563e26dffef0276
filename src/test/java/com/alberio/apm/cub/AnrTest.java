package com.alberio.apm.cub;

import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.FileObserver;
import android.os.Process;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.anr.AnrStateHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * A blocked main thread (AnrStateHolder's watchdog) and a written ANR trace (AnrFileObserver)
 * -> AnrLogStore record -> "maa-anr" upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class, shadows = AnrTest.ErrorStateShadow.class)
public class AnrTest {

    /** moduleStatus: ANR (2) and cub (7) on. */
    static final String CONFIG = CubHost.config("001000010");

    @Before
    public void startOnce() throws Exception {
        if (ApmHost.apm == null || !ApmHost.apm.isStarted()) {
            CubHost.start(CONFIG);
        }
    }

    @After
    public void noErrorState() {
        ErrorStateShadow.state = null;
    }

    @Test
    public void blockedMainThreadIsUploaded() throws Exception {
        // The main thread (this test's, whose looper nothing idles now) does 11 s of work: a whole watchdog round.
        Thread.sleep(11000);
        // Without a system error state the record waits 10 s for one, then is sent on the watchdog's own data.
        String anr = CubHost.awaitUploaded("_anr.log", "main thread blocked for 5000 ms", 40);
        assertTrue(anr, anr.contains("blockedMainThreadIsUploaded"));
    }

    @Test
    public void writtenTraceWithTheErrorStateIsUploaded() throws Exception {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = Process.myPid();
        info.processName = "org.robolectric.default";
        info.tag = "com.alberio.apm.cub/.ActionActivity";
        info.shortMsg = "Input dispatching timed out";
        info.longMsg = "ANR in org.robolectric.default, Reason: Input dispatching timed out (trace test)";
        ErrorStateShadow.state = info;
        // The system writes a trace file in /data/anr/; its observer hears the finished write.
        Field field = AnrStateHolder.class.getDeclaredField("fileObserver");
        field.setAccessible(true);
        final FileObserver observer = (FileObserver) field.get(AnrStateHolder.getInstance());
        Thread system = new Thread(() -> observer.onEvent(FileObserver.CLOSE_WRITE, "traces.txt"));
        system.start();

        String anr = CubHost.awaitUploaded("_anr.log", "(trace test)", 30);
        assertTrue(anr, anr.contains("ANR in org.robolectric.default (pid " + info.pid + ", tag " + info.tag + ")"));
    }

    /** The system's process error state, which Robolectric does not keep: set by a test while "the system" shows the ANR. */
    @Implements(ActivityManager.class)
    public static class ErrorStateShadow extends ShadowActivityManager {
        static volatile ActivityManager.ProcessErrorStateInfo state;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            ActivityManager.ProcessErrorStateInfo s = state;
            return s == null ? null : Collections.singletonList(s);
        }
    }
}
