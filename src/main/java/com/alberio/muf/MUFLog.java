/*
 * Wraps KitLogger for one kit class, exposing its level and per-level logging calls as final
 * overrides that delegate to the superclass; construction can fail with KitNotRegisterException or
 * RepeatCallException from the superclass.
 */
package com.alberio.muf;

import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.RepeatCallException;
import com.alberio.muf.logging.KitLogger;

public final class MUFLog extends KitLogger {

    public MUFLog(Class<? extends MUFKit> kit, MUFLogLevel level) throws KitNotRegisterException, RepeatCallException {
        super(kit, level);
    }

    @Override
    public final MUFLogLevel getLevel() {
        // Returns the inherited curLevel field directly instead of calling the superclass getter.
        return curLevel;
    }

    @Override
    public final void setLevel(MUFLogLevel curLevel) {
        super.setLevel(curLevel);
    }

    @Override
    public final void logVerbose(String log) {
        super.logVerbose(log);
    }

    @Override
    public final void logInfo(String log) {
        super.logInfo(log);
    }

    @Override
    public final void logDebug(String log) {
        super.logDebug(log);
    }

    @Override
    public final void logWarning(String log) {
        super.logWarning(log);
    }

    @Override
    public final void logError(String log) {
        super.logError(log);
    }
}
