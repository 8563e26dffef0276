/*
 * Drives a Java crash end to end. The host is prepared, MUFCrashKit is registered and retried
 * until it starts, and then a worker thread throws. The test checks, in order, that a non-empty
 * crash log holding a Base64 stack appears in the crash folder, that the crash reaches the default
 * handler set beforehand, and that no upload happens while the crash flag is set. Once
 * MufEngine.isCrashed is cleared, the saved report must reach the upload server with its fields.
 */
package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.alberio.example.ExampleApp;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.auth.PathManager;
import com.alberio.muf.deviceid.XxteaCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** MUFCrashKit with the libmuf-crash stand-in catches an uncaught exception. */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    /**
     * Returns the value of the first name=value line in an upload's fields text, or null when no
     * line starts with that name; since '=' is part of the match, looking up "used" would not hit
     * "usedCPU".
     */
    static String field(String fields, String name) {
        for (String line : fields.split("\n")) {
            if (line.startsWith(name + "=")) {
                return line.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** An app's exception that carries state which cannot be serialised. */
    static final class WorkerStateException extends IllegalStateException {
        /**
         * A plain Object field, so the exception cannot be serialised; the test checks that such
         * an exception still ends up in the crash log.
         */
        final Object state = new Object();

        WorkerStateException(String message) {
            super(message);
        }
    }

    @Test
    public void uncaughtExceptionBecomesCrashLogAndCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        // the platform's handler, which the crash handler passes the crash on to
        final LinkedBlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<>();
        // Set before the kit is registered and started, so it is the default handler in place when
        // the crash kit sets itself up; the queue records what is handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));

        assertEquals(0, MUFEngine.registKit(app, MUFCrashKit.class));
        MUFCrashKit kit = MUFEngine.getKit(MUFCrashKit.class);
        long until = System.currentTimeMillis() + 10_000;
        // start() returns false until the kit is ready, so it is retried every 50 ms for up to 10
        // seconds; the assertion below calls it once more to fail clearly if it never succeeded.
        while (!kit.start() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue("crash kit not ready", kit.start());

        new Thread(() -> {
            throw new WorkerStateException("boom in worker");
        }, "worker").start();

        File crashLog = null;
        for (until = System.currentTimeMillis() + 10_000; crashLog == null && System.currentTimeMillis() < until; ) {
            Thread.sleep(100);
            File[] files = new File(PathManager.getCrashDir()).listFiles((d, n) -> n.endsWith("_crash.log"));
            // Only a non-empty file counts, so a log that has been created but not yet written is
            // not read too early.
            crashLog = files != null && files.length > 0 && files[0].length() > 0 ? files[0] : null;
        }
        assertNotNull("no crash log", crashLog);
        String stack = new String(Base64.decode(new JSONObject(ReportUploadTest.read(crashLog)).getString("stack"),
                Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(stack, stack.contains("CrashCaptureTest$WorkerStateException: boom in worker"));
        assertNotNull("crash not passed on", passedOn.poll(10, TimeUnit.SECONDS));

        // the dying process sends nothing; the next start (a new process) sends the saved queue
        Thread.sleep(6000);
        assertEquals(null, ReportUploadTest.awaitUpload(crashLog.getName(), 0));
        // Clearing the flag plays the part of the next start, after which the saved queue is sent;
        // up to 20 seconds are allowed for the upload.
        MufEngine.isCrashed.set(false);
        File stored = ReportUploadTest.awaitUpload(crashLog.getName(), 20);
        assertNotNull("crash report not uploaded", stored);
        String fields = ReportUploadTest.read(new File(stored.getPath() + ".fields"));
        assertTrue(fields, fields.contains("type=muf-crash\n") && fields.contains("isNative=false\n"));
        // device data the report carries: the XXTEA-encrypted device id, CPU and memory use in percent
        assertEquals(MUFEngine.getUuid(app), XxteaCodec.decryptFromBase64(field(fields, "uuid"), MufConfig.appKey));
        // Both usage fields must parse as numbers from 0 to 100; a missing field makes field()
        // return null and parseDouble throw.
        for (String usage : new String[]{"usedCPU", "usedMemory"}) {
            double percent = Double.parseDouble(field(fields, usage));
            assertTrue(usage + " " + percent, percent >= 0 && percent <= 100);
        }
        assertTrue(ReportUploadTest.read(stored).contains("\"stack\""));
    }
}
