/*
 * Registers MUFCrashKit with a config that points crash logs at its own folder, starts it, and
 * calls testCrash(), which goes through the native library's crash callback. It then waits for a
 * non-empty crash log in that folder and checks that the Base64 stack begins with the SIGSEGV
 * signal line. Finally it clears MufEngine.isCrashed, as a new start would, and expects an upload
 * marked native and APP.
 */
package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.alberio.example.ExampleApp;
import com.alberio.muf.auth.MufEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** MUFCrashKit.testCrash() through the libmuf-crash stand-in's crash callback. */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    @Test
    public void nativeCrashBecomesCrashLogAndNativeCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Also creates the libmuf-crash and libmuf-unwind files in nativeLibraryDir, which the
        // crash kit looks for.
        ExampleApp.prepareHost(app);
        MUFCrashConfig config = new MUFCrashConfig();
        config.crashLogPath = new File(app.getFilesDir(), "my-crashes").getPath();
        assertEquals(0, MUFEngine.registKit(app, MUFCrashKit.class, config));
        MUFCrashKit kit = MUFEngine.getKit(MUFCrashKit.class);
        long until = System.currentTimeMillis() + 10_000;
        // Unlike CrashCaptureTest, this wait's outcome is not asserted; a kit that never starts
        // shows up later as a missing crash log.
        while (!kit.start() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }

        kit.testCrash();

        File crashLog = null;
        for (until = System.currentTimeMillis() + 10_000; crashLog == null && System.currentTimeMillis() < until; ) {
            Thread.sleep(100);
            // The log must land in the configured crashLogPath, not in PathManager's crash folder.
            File[] files = new File(config.crashLogPath).listFiles((d, n) -> n.endsWith("_crash.log"));
            crashLog = files != null && files.length > 0 && files[0].length() > 0 ? files[0] : null;
        }
        assertNotNull("no crash log in the configured folder", crashLog);
        String stack = new String(Base64.decode(new JSONObject(ReportUploadTest.read(crashLog)).getString("stack"),
                Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(stack, stack.startsWith("signal 11 (SIGSEGV)"));

        // sent by the next start, as after any crash
        MufEngine.isCrashed.set(false);
        File stored = ReportUploadTest.awaitUpload(crashLog.getName(), 20);
        assertNotNull("crash report not uploaded", stored);
        String fields = ReportUploadTest.read(new File(stored.getPath() + ".fields"));
        assertTrue(fields, fields.contains("type=muf-crash\n") && fields.contains("isNative=true\n")
                && fields.contains("kitName=APP\n"));
    }
}
