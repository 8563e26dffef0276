/*
 * Holds the registration options: an int selecting which modules to pre-start and a multi-process
 * monitoring flag. Each is stored by its setter and read back unchanged by its getter.
 */
package com.alberio.apm.core;

/** Option class for apm register parameter. */
public final class ApmOption {

    private static final String TAG = "ApmOption";

    private int preStartModules = 0;

    private boolean supportMultiProcess = false;


    /**
     * Value that can be passed to setPreStartModules.
     */
    public static final int PRE_START_MODULE_WEBVIEW = 1;


    public final void setPreStartModules(int preStartModules) {
        this.preStartModules = preStartModules;
    }

    public final int getPreStartModules() {
        return preStartModules;
    }

    /**
     * Determine if multi-process monitoring is required.
     */
    public final void setSupportMultiProcess(boolean supportMultiProcess) {
        this.supportMultiProcess = supportMultiProcess;
    }

    public final boolean getSupportMultiProcess() {
        return supportMultiProcess;
    }

}
