package com.alberio.apm.core;

/** Listener interface for apm trace data call back. */
public interface Cubable {
    /** Callback for event trace data. */
    void onAction(ActionData actionData);

    /** Callback for Page Tack trace data. */
    void onPageChange(PageData pageData);

    /** Callback for Startup trace data. */
    void onStartup(StartupData startupData);
}
