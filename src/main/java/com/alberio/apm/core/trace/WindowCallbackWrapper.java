/*
 * A Window.Callback that forwards every call to the callback it wraps and returns that callback's
 * result, so the window behaves as before. The one addition is in dispatchTouchEvent: when a
 * gesture ends with ACTION_UP and the collector is not disabled, the touch coordinates go to
 * Collector.recordTouch before the event is dispatched. ActivityLifecycleListener installs one of
 * these for each created activity.
 */
package com.alberio.apm.core.trace;

import android.annotation.SuppressLint;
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

public final class WindowCallbackWrapper implements Window.Callback {
    /**
     * The window's previous callback; every call reaches it after passing through this wrapper.
     */
    private final Window.Callback delegate;

    /**
     * Package-private, so instances are only built within this package; the delegate is stored as
     * given.
     */
    WindowCallbackWrapper(Window.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Key events pass through untouched; only touches are observed.
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only the lift of a finger is recorded, one point per tap or gesture, not every move.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Collector collector = Collector.getInstance();
            float x = event.getX();
            float y = event.getY();
            // The coordinates are read before the disabled check, but nothing is recorded while
            // the collector is disabled.
            if (!collector.disabled) {
                // the touch position is handled on the collector's worker
                collector.recordTouch(x, y);
            }
        }
        // The delegate is called whether or not a point was recorded, so the view hierarchy still
        // gets the event and its return value decides whether the event is consumed.
        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Nullable
    @Override
    public final View onCreatePanelView(int featureId) {
        // This may return null, since the delegate's result is returned unchanged.
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public final void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    /**
     * SearchEvent exists from API level 23. The framework calls this overload only where it
     * exists, so the NewApi lint warning is suppressed for the forwarding call.
     */
    @SuppressLint("NewApi")
    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Nullable
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    /**
     * The overload that takes a type also exists only from API level 23, and lint is suppressed
     * for the same reason.
     */
    @SuppressLint("NewApi")
    @Nullable
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    /**
     * Action mode start and finish are forwarded so the activity's own action mode handling still
     * runs.
     */
    @Override
    public final void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }
}
