/*
 * Static entry points for paired Enter and Exit calls around UI event handlers (clicks, item and
 * page selection, menu items, long clicks, checked changes) that time how long each handler runs.
 * An Enter records the action through Collector.addAction and, if the action is accepted, stores
 * the start time. The matching Exit calls endAction, which reports the elapsed time to the
 * collector. All event types share the single static beginAction slot, so an Enter overwrites any
 * start whose Exit has not run yet.
 */
package com.alberio.apm.core.trace;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.alberio.apm.core.crypto.ViewInspector;

import java.util.List;

public final class EventHook {
    private static final String TAG = Logger.TAG;
    /**
     * Start time in ms of the action being timed; 0 means none is pending.
     */
    private static long beginAction = 0;


    private static void setBeginTime(long start) {
        // When a timed action begins, the collector's consuming time is set to -1; endAction later
        // replaces it with the elapsed time or 0.
        Collector.getInstance().setConsumingTime(-1);
        beginAction = start;
    }

    /**
     * Without a recorded start (0 or less) the cost is reported as 0. beginAction is cleared on
     * success, so a second Exit without a new Enter does not measure from the same start.
     * Example: Enter at 1000 ms and Exit at 1250 ms give a cost of 250.
     */
    public static void endAction() {
        if (beginAction <= 0) {
            Collector.getInstance().setConsumingTime(0);
            Log.e(TAG, "update action consuming error. start time : " + beginAction);
            beginAction = 0;
            return;
        }
        Collector.getInstance().setConsumingTime(System.currentTimeMillis() - beginAction);
        beginAction = 0;
    }


    public static void onAnnotationClickEnter(Object activity, View view) {
        Logger.debugTagged(TAG, "onAnnotationClickEventEnter: ");
        // The time is taken before addAction, so the measured cost includes the recording work as
        // well.
        long startTime = System.currentTimeMillis();
        // If addAction returns false, no start is stored, and the Exit reports a cost of 0 unless
        // an earlier start is still pending.
        if (Collector.getInstance().addAction(activity, view, "onClick")) {
            setBeginTime(startTime);
        }
    }

    /**
     * Exit hooks are interchangeable: each one closes whatever start is pending through endAction.
     */
    public static void onAnnotationClickExit() {
        endAction();
        Logger.debugTagged(TAG, "onAnnotationClickEventExit...");
    }


    public static void onClickEnter(Object activity, View view) {
        Logger.debugTagged(TAG, "onClickEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(activity, view, "onClick")) {
            setBeginTime(startTime);
        }
    }

    public static void onClickExit() {
        endAction();
        Logger.debugTagged(TAG, "onClickEventExit...");
    }

    public static void onDialogClickEnter(Object obj, DialogInterface dialog, int which) {
        Logger.debugTagged(TAG, "dialogOnClickEventEnter: ");
        long startTime = System.currentTimeMillis();
        // Dialog clicks are recorded with an empty name and the which value from the dialog
        // callback.
        if (Collector.getInstance().addAction(obj, dialog, "", "onClick", which)) {
            setBeginTime(startTime);
        }
    }

    public static void onDialogClickExit() {
        endAction();
        Logger.debugTagged(TAG, "dialogOnClickEventExit...");
    }

    /**
     * Touch hooks only log; they store no start time and report no cost.
     */
    public static void onTouchEnter() {
        Logger.debugTagged(TAG, "onTouchEventEnter: ");
    }

    public static void onTouchExit() {
        Logger.debugTagged(TAG, "onTouchEventExit...");
    }

    public static void onItemClickEnter(Object activity, View view) {
        Logger.debugTagged(TAG, "onItemClickEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(activity, view, "onItemClick")) {
            setBeginTime(startTime);
        }
    }

    public static void onItemClickExit() {
        endAction();
        Logger.debugTagged(TAG, "onItemClickEventExit...");
    }


    public static void onItemSelectedEnter(Object activity, View view) {
        Logger.debugTagged(TAG, "onItemSelectedEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(activity, view, "onItemSelected")) {
            setBeginTime(startTime);
        }
    }

    public static void onItemSelectedExit() {
        endAction();
        Logger.debugTagged(TAG, "onItemSelectedEventExit...");
    }

    public static void onPageSelectedEnter(Object viewPager, int position) {
        Logger.debugTagged(TAG, "onPageSelectedEventEnter: ");
        long startTime = System.currentTimeMillis();
        Activity activity;
        // With a current activity, the decor view's descendants are searched for the ViewPager
        // that matches the given object, so the action can be recorded against that view.
        if ((activity = PageTracker.getCurrentActivity()) != null) {
            List<View> views = ViewInspector.getDescendants(activity.getWindow().getDecorView());
            for (View v : views) {
                if (ViewInspector.viewPagerClass.isInstance(v)) {
                    if (ViewInspector.matches(v, viewPager)) {
                        Collector.getInstance().addAction(viewPager, v, "", "onPageSelected", position);
                        // On a match, the start time is stored whatever addAction returns.
                        setBeginTime(startTime);
                        Logger.debugTagged(TAG, "onPageSelectedEventEnter 遍历结束 " + (System.currentTimeMillis() - startTime));
                        return;
                    }
                }
            }
        }
        // Fallback when there is no current activity or no matching view: the action is recorded
        // with no view and with the ViewPager class name.
        if (Collector.getInstance().addAction(viewPager, null, ViewInspector.viewPagerClass.getName(), "onPageSelected", position)) {
            setBeginTime(startTime);
        }
    }

    public static void onPageSelectedExit() {
        endAction();
        Logger.debugTagged(TAG, "onPageSelectedEventExit...");
    }

    public static void onMenuItemClickEnter(Object obj, Object item) {
        Logger.debugTagged(TAG, "onMenuItemClickEventEnter: ");
        long startTime = System.currentTimeMillis();
        // Menu and options items arrive as plain Objects and are passed to addAction as given.
        if (Collector.getInstance().addAction(obj, item, "onMenuItemClick")) {
            setBeginTime(startTime);
        }
    }

    public static void onMenuItemClickExit() {
        endAction();
        Logger.debugTagged(TAG, "onMenuItemClickEventExit...");
    }

    public static void onOptionsItemSelectedEnter(Object obj, Object item) {
        Logger.debugTagged(TAG, "onOptionsItemSelectedEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(obj, item, "onOptionsItemSelected")) {
            setBeginTime(startTime);
        }
    }

    public static void onOptionsItemSelectedExit() {
        endAction();
        Logger.debugTagged(TAG, "onOptionsItemSelectedEventExit...");
    }

    public static void onLongClickEnter(Object obj, View view) {
        Logger.debugTagged(TAG, "onLongClickEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(obj, view, "onLongClick")) {
            setBeginTime(startTime);
        }
    }

    public static void onLongClickExit() {
        endAction();
        Logger.debugTagged(TAG, "onLongClickEventExit...");
    }

    public static void onNavigationItemSelectedEnter(Object obj, MenuItem view) {
        Logger.debugTagged(TAG, "onNavigationItemSelectedEventEnter: ");
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(obj, view, "onNavigationItemSelected")) {
            setBeginTime(startTime);
        }

    }

    public static void onNavigationItemSelectedExit() {
        endAction();
        Logger.debugTagged(TAG, "onNavigationItemSelectedEventExit...");
    }

    public static void onCheckedChangedEnter(Object obj, CompoundButton view, boolean b) {
        // The checked-change hooks log through Log.i directly, so their lines print even when
        // Logger's debug gate is off.
        Log.i(TAG, "onCheckedChangedEventEnter: isChecked " + b);
        long startTime = System.currentTimeMillis();
        if (Collector.getInstance().addAction(obj, view, "onCheckedChanged")) {
            setBeginTime(startTime);
        }
    }

    public static void onCheckedChangedExit() {
        endAction();
        Log.i(TAG, "onCheckedChangedEventExit...");
    }
}
