/*
 * Wraps a window's existing Window.Callback, forwarding each call to it unchanged while watching
 * touches for a press held five seconds. A down event schedules longPressTask on the given
 * handler, and an up event cancels it if it has not yet run. When the task runs, it marks the
 * press as long and sends message 1001 to the handler. Touch events are always passed on, so the
 * detection never consumes input.
 */
package com.alberio.muf.auth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class WindowCallbackWrapper implements Window.Callback{
    /**
     * The window's original callback; every behaviour apart from long-press timing comes from it.
     */
    private Window.Callback delegate;
    private final Handler handler;
    /**
     * Reset on each down; set true by the task when it fires, or by an up that cancels it first.
     */
    private boolean longPressed;
    private final Runnable longPressTask;
     WindowCallbackWrapper(final Handler callbackHandler, Window.Callback callback) {
        this.handler = callbackHandler;
        this.delegate = callback;
        // Built once so the same Runnable instance can be posted and later removed by identity.
        this.longPressTask = new Runnable() {
            public void run() {
                WindowCallbackWrapper.this.longPressed = true;
                callbackHandler.sendMessage(callbackHandler.obtainMessage(1001));
            }
        };
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.delegate.dispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; other actions, such as moves, leave the
        // timer running.
        switch(event.getAction()) {
            case 0:
                this.longPressed = false;
                // Example: a down at 0 s and an up at 3 s removes the task before it runs; holding
                // until 5 s lets it run, and the later up finds longPressed true and skips
                // removal.
                this.handler.postDelayed(this.longPressTask, 5000L);
                break;
            case 1:
                if (!this.longPressed) {
                    this.longPressed = true;
                    this.handler.removeCallbacks(this.longPressTask);
                }
        }

        // Forwarded after the timing work whatever the action, so the app sees every touch.
        return this.delegate.dispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Nullable
    public View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.delegate.onMenuItemSelected(featureId, item);
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.delegate.onWindowAttributesChanged(attrs);
    }

    public void onContentChanged() {
        this.delegate.onContentChanged();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    public void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    public void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    public boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    /**
     * This overload and the typed action-mode overload use newer platform APIs; the annotation
     * silences lint's API-level check.
     */
    @SuppressLint("NewApi")
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return this.delegate.onSearchRequested(searchEvent);
    }

    @Nullable
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }

    @SuppressLint("NewApi")
    @Nullable
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.delegate.onWindowStartingActionMode(callback, type);
    }

    public void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    public void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }
}
