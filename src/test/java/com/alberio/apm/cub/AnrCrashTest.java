package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;

import com.alberio.apm.ApmHost;
import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.MUFEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * N13: the crash kit's crash message stops the ANR watcher, so the dying main thread is not taken
 * for an ANR. (MUF sends nothing after a crash, so the ANR store's files are read: a watchdog hit
 * keeps a backup record at once, and the record file from 10 s later.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class AnrCrashTest {

    @Test
    public void crashMessageStopsTheWatcher() throws Exception {
        // moduleStatus: crash (1), ANR (2) and cub (7) on.
        CubHost.start(CubHost.config("011000010"));
        MUFEngine.getKit(MUFCrashKit.class).testCrash();
        Thread.sleep(500);

        // A main thread blocked for a whole watchdog round, then the time a backup record takes.
        Thread.sleep(11000);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
        File anr = new File(ApmHost.app.getCacheDir(), "anr");
        assertEquals(0, files(anr).size());
    }

    private static List<String> files(File dir) throws Exception {
        if (!dir.exists()) {
            return java.util.Collections.emptyList();
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).map(String::valueOf).collect(Collectors.toList());
        }
    }
}
