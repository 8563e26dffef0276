/*
 * Watches the system ANR directory for finished file writes and, when the file name contains
 * "trace", tells the AnrStateHolder singleton that an ANR happened, passing no exception.
 */
package com.alberio.apm.core.anr;

import android.os.FileObserver;

import com.alberio.apm.core.ApmLog;

final class AnrFileObserver extends FileObserver {
    private static final String ANR_DIR = "/data/anr/";
    // 监听 /data/anr/ 下的 CLOSE_WRITE 事件, 只处理文件名包含 trace 的文件;
    // 两次处理之间至少间隔 THROTTLE_MS;
    private static final long THROTTLE_MS = 10000L;
    private volatile long lastEventTime;

    AnrFileObserver() {
        super(ANR_DIR, FileObserver.CLOSE_WRITE);
    }

    @Override
    public final void onEvent(int event, final String s) {
        ApmLog.i("AnrWatch", "onEvent " + s);
        // The directory prefix holds no "trace" text, so the match rests on the event's file name
        // alone; a null name is ignored.
        if (null == s || !(ANR_DIR + s).contains("trace")) {
            return;
        }
        // lastEventTime starts at 0, so the first trace event passes; a second one 4000 ms later
        // is dropped.
        if (System.currentTimeMillis() - lastEventTime > THROTTLE_MS) {
            lastEventTime = System.currentTimeMillis();
            AnrStateHolder.getInstance().onAnr((AnrException) null);
        }
    }
}
