/*
 * Static callbacks invoked around user-input handlers such as clicks, touches, item and page
 * selection, menu and navigation choices and checked changes. Each handler is bracketed by an
 * Enter method that logs and hands EventHook the details of the event, and an Exit method that
 * tells EventHook the handler finished and then logs. Every method returns at once when the
 * inherited CLOSE flag is set, so neither hook nor log runs then. Unlike the lifecycle monitors,
 * these keep no per-object state or nesting count, so nested or repeated handlers each reach
 * EventHook.
 */
package com.alberio.apm.agent.impl.instrumentation.cub;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.alberio.apm.core.trace.ApplicationLocator;
import com.alberio.apm.core.trace.EventHook;
import com.alberio.apm.core.trace.Logger;

public class WsActionMonitor extends ApplicationLocator {

    private static final String TAG = "WsActionMonitor";

    /**
     * Entry hook for methods carrying the ClickEvent annotation; it reports the receiver and the
     * clicked view to EventHook and is paired with onAnnotationClickEventExit.
     */
    public static void onAnnotationClickEventEnter(Object thiz, String view, String method, View target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onAnnotationClickEventEnter: ");
        EventHook.onAnnotationClickEnter(thiz, target);
    }

    /**
     * EventHook receives nothing on exit, so pairing this exit with its entry rests on the two
     * calls being made in order around the handler.
     */
    public static void onAnnotationClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onAnnotationClickExit();
        Logger.debugTagged(TAG, "onAnnotationClickEventExit...");
    }

    /**
     * Paired with onClickEventExit around a view click handler; a click handler nested inside it
     * produces a second entry, because nothing here counts depth.
     */
    public static void onClickEventEnter(Object thiz, String name, View target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onClickEventEnter: ");
        EventHook.onClickEnter(thiz, target);
    }

    /**
     * The hook runs before the log, so the log line marks the point after EventHook has been told
     * the click ended.
     */
    public static void onClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onClickExit();
        Logger.debugTagged(TAG, "onClickEventExit...");
    }

    /**
     * Dialog button clicks carry the dialog and the which index instead of a view, and EventHook
     * receives both along with the receiver.
     */
    public static void dialogOnClickEventEnter(Object thiz, String name, DialogInterface dialog, int which) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "dialogOnClickEventEnter: ");
        EventHook.onDialogClickEnter(thiz, dialog, which);
    }

    public static void dialogOnClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onDialogClickExit();
        Logger.debugTagged(TAG, "dialogOnClickEventExit...");
    }

    /**
     * The touch entry is reported to EventHook with no arguments, so the hook learns only that a
     * touch handler started, not on which view.
     */
    public static void onTouchEventEnter(Object thiz, String name, View target, MotionEvent ev) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onTouchEventEnter: ");
        EventHook.onTouchEnter();
    }

    public static void onTouchEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onTouchExit();
        Logger.debugTagged(TAG, "onTouchEventExit...");
    }

    /**
     * Adapter item clicks are reported with the receiver and the clicked item view;
     * onItemSelectedEventEnter below uses the same shape for selections.
     */
    public static void onItemClickEventEnter(Object thiz, String name, AdapterView<?> parent, View target, int position, long id) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onItemClickEventEnter: ");
        EventHook.onItemClickEnter(thiz, target);
    }

    public static void onItemClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onItemClickExit();
        Logger.debugTagged(TAG, "onItemClickEventExit...");
    }

    public static void onItemSelectedEventEnter(Object thiz, String name, AdapterView<?> parent, View target, int position, long id) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onItemSelectedEventEnter: ");
        EventHook.onItemSelectedEnter(thiz, target);
    }

    public static void onItemSelectedEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onItemSelectedExit();
        Logger.debugTagged(TAG, "onItemSelectedEventExit...");
    }

    /**
     * Page selection has no view, so the selected position is what EventHook receives alongside
     * the receiver.
     */
    public static void onPageSelectedEventEnter(Object thiz, String name, int position) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onPageSelectedEventEnter: ");
        EventHook.onPageSelectedEnter(thiz, position);
    }

    public static void onPageSelectedEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onPageSelectedExit();
        Logger.debugTagged(TAG, "onPageSelectedEventExit...");
    }

    /**
     * Menu item and options item entries take the target as Object rather than MenuItem and pass
     * it to EventHook unchanged.
     */
    public static void onMenuItemClickEventEnter(Object thiz, String name, Object target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onMenuItemClickEventEnter: ");
        EventHook.onMenuItemClickEnter(thiz, target);
    }

    public static void onMenuItemClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onMenuItemClickExit();
        Logger.debugTagged(TAG, "onMenuItemClickEventExit...");
    }

    public static void onOptionsItemSelectedEventEnter(Object thiz, String name, Object target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onOptionsItemSelectedEventEnter: ");
        EventHook.onOptionsItemSelectedEnter(thiz, target);
    }

    public static void onOptionsItemSelectedEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onOptionsItemSelectedExit();
        Logger.debugTagged(TAG, "onOptionsItemSelectedEventExit...");
    }

    public static void onLongClickEventEnter(Object thiz, String name, View target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onLongClickEventEnter: ");
        EventHook.onLongClickEnter(thiz, target);
    }

    public static void onLongClickEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onLongClickExit();
        Logger.debugTagged(TAG, "onLongClickEventExit...");
    }

    public static void onNavigationItemSelectedEventEnter(Object thiz, String name, MenuItem target) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "onNavigationItemSelectedEventEnter: ");
        EventHook.onNavigationItemSelectedEnter(thiz, target);
    }

    public static void onNavigationItemSelectedEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onNavigationItemSelectedExit();
        Logger.debugTagged(TAG, "onNavigationItemSelectedEventExit...");
    }

    /**
     * Logs through android.util.Log at info level rather than through Logger, and includes
     * isChecked both in the log and in the EventHook call.
     */
    public static void onCheckedChangedEventEnter(Object thiz, String name, CompoundButton target, boolean isChecked) {
        if (CLOSE) return;
        Log.i(TAG, "onCheckedChangedEventEnter: isChecked " + isChecked);
        EventHook.onCheckedChangedEnter(thiz, target, isChecked);
    }

    /**
     * Like its entry, this exit logs with Log.i under the same tag rather than through Logger.
     */
    public static void onCheckedChangedEventExit(Object thiz) {
        if (CLOSE) return;
        EventHook.onCheckedChangedExit();
        Log.i(TAG, "onCheckedChangedEventExit...");
    }
}
