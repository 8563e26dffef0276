/*
 * Gives the auth engine a parsed server answer that turns debug on with maxFileCount 2, then logs
 * through a MUFLog for RecordingKit. An info line must reach logcat and the first kit log file,
 * and a debug line must not reach the file. Large warnings must fill files until a third one
 * opens, after which the oldest file must reach the upload server as muf-debug and then be
 * deleted.
 */
package com.alberio.muf.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFLog;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.RecordingKit;
import com.alberio.muf.server.auth.AuthResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A kit's MUFLog writes to logcat and, with the server's "debug" switch on, to files that
 * rotate; past the server's "maxFileCount" the oldest file is uploaded and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class KitLogFileTest {

    static final String SERVER_DEBUG_CONFIG = "{\"code\":0,\"md5\":\"m\",\"configuration\":{\"debug\":true,"
            + "\"log\":{\"maxFileCount\":2,\"debugLogLevel\":2},\"kitList\":[{\"name\":\"RecordingKit\",\"code\":0}]}}";

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls the kit folder for a file named ..._RecordingKit_<index>.log that contains the text;
     * the do-while makes at least one pass, so even a zero wait checks once.
     */
    static File awaitKitLog(int index, String containing, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            File[] files = new File(PathManager.getKitDir()).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().endsWith("_RecordingKit_" + index + ".log") && read(f).contains(containing)) {
                    return f;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void kitLogIsWrittenAndRotatedByCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        MUFEngine.registKit(app, RecordingKit.class);
        // Applying the parsed answer directly turns on debug file logging without any request to
        // the auth server.
        MufEngine.applyConfig(AuthResult.parse(SERVER_DEBUG_CONFIG));

        // The logger's own level is VERBOSE, so the debug line is kept out of the file by the
        // server configuration and not by this level.
        MUFLog log = new MUFLog(RecordingKit.class, MUFLogLevel.VERBOSE);
        log.logDebug("below the server level");
        log.logInfo("hello file");
        File first = awaitKitLog(0, "I RecordingKit hello file", 10);
        assertNotNull("no kit log file", first);
        assertFalse(read(first).contains("below the server level"));
        assertTrue(ShadowLog.getLogsForTag("RecordingKit").stream().anyMatch(l -> l.msg.equals("hello file")));

        // a file takes up to 10 MiB: five 4 MB entries fill files 0 and 1 and start file 2
        char[] big = new char[4_000_000];
        Arrays.fill(big, 'x');
        // With the 10 MiB limit (10,485,760 bytes), two 4,000,000-character entries fit after the
        // hello line in file 0 and a third would overflow it, so entries 3 and 4 go to file 1 and
        // entry 5 opens file 2.
        for (int i = 0; i < 5; i++) {
            log.logWarning(new String(big));
        }
        assertNotNull("no third file", awaitKitLog(2, "W RecordingKit xxx", 30));

        // maxFileCount 2: the oldest file goes to the upload stand-in as "muf-debug" and is deleted
        File stored = null;
        long end = System.currentTimeMillis() + 30_000;
        while (stored == null && System.currentTimeMillis() < end) {
            for (File f : ExampleApp.stubs.uploadDir.listFiles()) {
                // Stored upload names contain the local file name, so the first log's name
                // identifies its upload; the .fields file beside it holds the form fields.
                if (f.getName().contains(first.getName()) && !f.getName().endsWith(".fields")) {
                    stored = f;
                }
            }
            Thread.sleep(200);
        }
        assertNotNull("oldest log not uploaded", stored);
        String fields = read(new File(stored.getPath() + ".fields"));
        assertTrue(fields, fields.contains("type=muf-debug\n") && fields.contains("kit=RecordingKit\n"));
        assertTrue(read(stored).contains("I RecordingKit hello file"));
        end = System.currentTimeMillis() + 25_000;
        // Deletion can lag behind the upload, so the file is polled for up to 25 seconds.
        while (first.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(first.exists());
    }
}
