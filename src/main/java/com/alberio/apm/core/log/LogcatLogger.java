/*
 * Sends log calls to Android Logcat, filtered by a per-instance minimum level that starts at INFO,
 * so a call is dropped when the level is greater than the call's severity. Verbose, debug and info
 * split long messages into chunks of at most 3072 characters and print each chunk as its own
 * Logcat entry. Warn and error print the whole message in one call. All methods but
 * errorWithException ignore a null message.
 */
package com.alberio.apm.core.log;

import android.util.Log;

public final class LogcatLogger implements Logger {

    /**
     * With the INFO default, verbose (0) and debug (1) calls return early until setLevel lowers
     * the threshold.
     */
    private int level = Logger.INFO;

    @Override
    public final void verbose(String tag, String message) {

        // Example: at level 2 (INFO), 2 > 0, so verbose returns without printing.
        if (level > Logger.VERBOSE) return;

        if (message == null) return;

        String[] detailMsgs = splitMessage(message);
        for (String detailMsg : detailMsgs) {
            Log.v(tag, detailMsg);
        }
    }

    @Override
    public final void debug(String tag, String message) {

        if (level > Logger.DEBUG) return;

        if (message == null) return;

        String[] detailMsgs = splitMessage(message);
        for (String detailMsg : detailMsgs) {
            Log.d(tag, detailMsg);
        }
    }

    @Override
    public final void info(String tag, String message) {

        if (level > Logger.INFO) return;

        if (message == null) return;

        String[] detailMsgs = splitMessage(message);
        for (String detailMsg : detailMsgs) {
            Log.i(tag, detailMsg);
        }
    }

    @Override
    public final void warn(String tag, String message) {

        if (level > Logger.WARN) return;

        if (message == null) return;

        Log.w(tag, message);
    }

    @Override
    public final void error(String tag, String message) {

        if (level > Logger.ERROR) return;

        if (message == null) return;

        Log.e(tag, message);
    }

    @Override
    public final void errorWithException(String tag, String message, Throwable e) {

        if (level > Logger.ERROR) return;

        // Unlike the other methods there is no null check here; message and throwable are passed
        // to Log.e as given.
        Log.e(tag, message, e);
    }

    @Override
    public final int getLevel() {
        return level;
    }

    @Override
    public final void setLevel(int level) {
        // Any int is stored; a value above ERROR (4) silences every method, and one below 0 acts
        // like VERBOSE.
        this.level = level;
    }

    /**
     * 日志内容大于3072个字符时进行拆分打印
     *
     * @param logMsg 日志内容
     * @return 打印内容(content.length <= 3072)
     */
    private static String[] splitMessage(String logMsg) {

        if (logMsg == null) {
            // The shown callers check for null first, so they never receive this null.
            return null;
        }

        final int SINGLE_CONTENT_SIZE_LIMIT = 3072;

        int length = logMsg.length();
        if (length <= SINGLE_CONTENT_SIZE_LIMIT) {
            return new String[]{logMsg};
        }

        // Example: 7000 characters gives (7000 + 3071) / 3072 = 3 chunks, covering 0-3072,
        // 3072-6144 and 6144-7000.
        int arrayNum = (length + SINGLE_CONTENT_SIZE_LIMIT - 1) / SINGLE_CONTENT_SIZE_LIMIT;
        String[] array = new String[arrayNum];
        for (int i = 0; i < array.length; i++) {
            int curPos = SINGLE_CONTENT_SIZE_LIMIT * i;
            // The last chunk stops at the string's length, so substring never runs past the end.
            int nextPos = (curPos + SINGLE_CONTENT_SIZE_LIMIT) < logMsg.length() ? curPos + SINGLE_CONTENT_SIZE_LIMIT : logMsg.length();
            array[i] = logMsg.substring(curPos, nextPos);
        }

        return array;
    }
}
