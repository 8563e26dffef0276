/*
 * Static callbacks wrapped around Application attachBaseContext and onCreate and around Activity
 * lifecycle methods, forwarding each to PageTracker. A WeakHashMap keyed by the receiving object
 * holds a LifeCycleCount, so when the same object re-enters the same state, only the outermost
 * Begin and End reach PageTracker. New records are created only in the attach and create Begin
 * methods; later Begin methods count depth only if a record already exists and otherwise forward
 * every call. The record is removed after the outermost activity destroy end. Every method returns
 * at once when the inherited CLOSE flag is set.
 */
package com.alberio.apm.agent.impl.instrumentation.cub;

import android.content.Context;
import android.os.Bundle;

import com.alberio.apm.core.trace.ApplicationLocator;
import com.alberio.apm.core.trace.Logger;
import com.alberio.apm.core.trace.PageTracker;

import java.util.WeakHashMap;

public class WsAppMonitor extends ApplicationLocator {

    private static final String TAG = "WsAppMonitor";
    /**
     * One record per receiver; weak keys let an instance that never passes through
     * activityOnDestroyEnd drop out of the map once it is garbage collected. The application and
     * activities share this map, each under its own instance.
     */
    private static final WeakHashMap<Object, LifeCycleCount> lifeCycleCounts = new WeakHashMap<>();

    //  Application
    public static void applicationAttachBaseContextBegin(Object thiz, String name, Context base) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "applicationAttachBaseContextBegin...");

        // Get or create the record, then step it into ON_APP_ATTACH; a first entry returns 0,
        // while a nested one on the same object returns 1 or more and stops here without
        // reporting.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        lifeCycleCount = null == lifeCycleCount ? new LifeCycleCount() : lifeCycleCount;
        int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_APP_ATTACH);
        if (count > 0) return;
        // Stored only on the outermost entry; a nested entry can only have come from the map,
        // since a new record always returns 0.
        lifeCycleCounts.put(thiz, lifeCycleCount);

        PageTracker.onAttachBaseContextBegin();
    }

    public static void applicationAttachBaseContextEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "applicationAttachBaseContextEnd. ");

        // Without a record the end is still reported; with one, a depth left above 0 means an
        // outer attach on this object is still running.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_APP_ATTACH);
            if (count > 0) return;
        }
        PageTracker.onAttachBaseContextEnd();
    }

    public static void applicationOnCreateBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "applicationOnCreateBegin...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        lifeCycleCount = null == lifeCycleCount ? new LifeCycleCount() : lifeCycleCount;
        // The application uses ON_CREATE as activities do; the state is held per record, so an
        // attach finished earlier on the same object is replaced and the counter restarts at 0.
        int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_CREATE);
        if (count > 0) return;
        lifeCycleCounts.put(thiz, lifeCycleCount);

        PageTracker.onApplicationCreateBegin(thiz);
    }

    public static void applicationOnCreateEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "applicationOnCreateEnd. ");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_CREATE);
            if (count > 0) return;
        }
        PageTracker.onApplicationCreateEnd();
    }

    //  onCreate
    public static void activityOnCreateBegin(Object thiz, String name, Bundle savedInstanceState) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnCreateBegin: " + name + "#onCreate");

        // Example: a first onCreate on a new activity gets count 0, stores the record and reports;
        // an inner onCreate on the same instance gets 1 and returns; the two ends decrement to 1
        // (silent) and then 0 (reported).
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        lifeCycleCount = null == lifeCycleCount ? new LifeCycleCount() : lifeCycleCount;
        int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_CREATE);
        if (count > 0) return;
        lifeCycleCounts.put(thiz, lifeCycleCount);

        PageTracker.onActivityCreateBegin(thiz, name);
    }

    public static void activityOnCreateEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnCreateEnd...");

        // Decrementing after a state change resets the record and yields 0, so an end whose state
        // no longer matches the record is still reported.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_CREATE);
            if (count > 0) return;
        }
        PageTracker.onActivityCreateEnd();
    }

    //  onRestart
    public static void activityOnRestartBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnRestartBegin: " + name + "#onRestart");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_RESTART);
            if (count > 0) return;
        }
        lifeCycleCounts.put(thiz, lifeCycleCount);

        PageTracker.onActivityRestartBegin(thiz, name);
    }

    public static void activityOnRestartEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnRestartEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_RESTART);
            if (count > 0) return;
        }
        PageTracker.onActivityRestartEnd();
    }

    //  onStart
    public static void activityOnStartBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnStartBegin: " + name + "#onStart");

        // No record is created here: an activity whose onCreate was not seen through
        // activityOnCreateBegin gets every onStart reported, nested or not.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            // Entering ON_START from another state, such as ON_CREATE, resets the counter, so
            // depth is tracked per state, not across the whole lifecycle.
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_START);
            if (count > 0) return;
        }
        PageTracker.onActivityStartBegin(thiz, name);
    }

    public static void activityOnStartEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnStartEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_START);
            if (count > 0) return;
        }
        PageTracker.onActivityStartEnd();
    }

    //  onResume
    public static void activityOnResumeBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnRestartBegin: " + name + "#onResume");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_RESUME);
            if (count > 0) return;
        }
        // PageTracker gets only the name for resume, pause, stop and destroy begins, while create,
        // restart and start begins also pass the instance.
        PageTracker.onActivityResumeBegin(name);
    }

    public static void activityOnResumeEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnResumeEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_RESUME);
            if (count > 0) return;
        }
        PageTracker.onActivityResumeEnd();
    }

    //  onPause
    public static void activityOnPauseBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnPauseBegin: " + name + "#onPause");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_PAUSE);
            if (count > 0) return;
        }
        PageTracker.onActivityPauseBegin(name);
    }

    public static void activityOnPauseEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnPauseEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_PAUSE);
            if (count > 0) return;
        }
        PageTracker.onActivityPauseEnd();
    }

    //  onStop
    public static void activityOnStopBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnStopBegin: " + name + "#onStop");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_STOP);
            if (count > 0) return;
        }
        PageTracker.onActivityStopBegin(name);
    }

    public static void activityOnStopEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnStopEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_STOP);
            if (count > 0) return;
        }
        // Stop end is the one activity end that passes the instance to PageTracker.
        PageTracker.onActivityStopEnd(thiz);
    }

    //  onDestroy
    public static void activityOnDestroyBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnDestroyBegin: " + name + "#onDestroy");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_DESTROY);
            if (count > 0) return;
        }
        PageTracker.onActivityDestroyBegin(name);
    }

    public static void activityOnDestroyEnd(Object thiz) {
        if (CLOSE) return;
        Logger.infoTagged(TAG, "activityOnDestroyEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_DESTROY);
            if (count > 0) return;
        }
        // Dropped before PageTracker is told, so any later Begin on this instance finds no record
        // until a create Begin makes a new one.
        lifeCycleCounts.remove(thiz);
        PageTracker.onActivityDestroyEnd();
    }
}
