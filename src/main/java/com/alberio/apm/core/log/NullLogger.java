/*
 * Discards every log call and ignores setLevel, so it can be passed wherever a Logger is required
 * without producing any output.
 */
package com.alberio.apm.core.log;

/**
 *
 * Logger空操作
 *
 */

public final class NullLogger implements Logger {

    @Override
    public final void verbose(String tag, String msg) {
        // do nothing
    }

    @Override
    public final void debug(String tag, String msg) {
        // do nothing
    }

    @Override
    public final void info(String tag, String msg) {
        // do nothing
    }

    @Override
    public final void warn(String tag, String msg) {
        // do nothing
    }

    @Override
    public final void error(String tag, String msg) {
        // do nothing
    }

    @Override
    public final void errorWithException(String tag, String msg, Throwable e) {
        // do nothing
    }

    @Override
    public final int getLevel() {
        // Always reports INFO, because setLevel stores nothing.
        return Logger.INFO;
    }

    @Override
    public final void setLevel(int level) {
        // do nothing
    }
}
