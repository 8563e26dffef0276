/*
 * Keeps a persisted list of log file paths to delete and removes those files in batches. addPath
 * appends a path and saves the list at once. update counts calls, and every tenth call runs
 * delete, which removes each listed file and then saves the emptied list. Both list-changing
 * methods hold the same private lock, so an add cannot interleave with a purge.
 */
package com.alberio.muf.logcleanup;

import android.text.TextUtils;

import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.logging.MUFLog2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteQueue {
    /**
     * Number of delete passes per path; a pass does nothing once the file no longer exists.
     */
    private static final int RETRY_COUNT = 3;

    private int updateCount = 0;
    private List<String> logPaths;
    private final Object lock = new Object();

    public DeleteQueue() {
        try {
            // Starts from the saved list; if loading fails for any reason, the queue starts empty.
            logPaths = Utils.requireNonNull(MufEngine.getUserData()).getDeleteList();
        } catch (Exception e) {
            MUFLog2.logErrorStackTrace(e);
            logPaths = new ArrayList<>();
        }
    }

    public synchronized void update() {
        updateCount++;
        // Example: calls 1 to 9 return here, and call 10 runs delete.
        if (updateCount % 10 != 0) return;
        delete();
    }

    public void addPath(String logPath) {
        synchronized (lock) {
            logPaths.add(logPath);
            try {
                Utils.requireNonNull(MufEngine.getUserData()).saveDeleteList(logPaths);
            } catch (Exception e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
    }

    private void delete() {
        synchronized (lock) {
            for (int i = logPaths.size() - 1; i >= 0; i--) {
                String path = logPaths.get(i);
                if (TextUtils.isEmpty(path)) {
                    logPaths.remove(path); continue;
                }

                File file = new File(path);
                for (int j = 0; j < RETRY_COUNT; j++) {
                    if (file.exists()) {
                        if (file.delete()) {
                            MUFLog2.logDebug("MUF.Report", "deleted log success:" + path);
                        } else {
                            MUFLog2.logErrorWithTag("MUF.Report", "deleted log failure:");
                        }
                    }
                }
                // The path leaves the list whether or not its file was removed, so a failed delete
                // is not tried again later.
                logPaths.remove(path);
            }

            try {
                Utils.requireNonNull(MufEngine.getUserData()).saveDeleteList(logPaths);
            } catch (Exception e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
    }
}
