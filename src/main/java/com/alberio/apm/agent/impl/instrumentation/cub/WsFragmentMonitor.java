/*
 * Static callbacks wrapped around Fragment lifecycle methods, from onCreate through onCreateView,
 * start, resume, pause, stop, onDestroyView and onDestroy, forwarding each outermost Begin and End
 * to FragmentTracker. A WeakHashMap of LifeCycleCount per fragment instance is kept apart from the
 * activity map, and only fragmentOnCreateBegin creates a record; every other Begin counts depth
 * when a record exists and otherwise reports each call. fragmentOnDestroyEnd removes the record
 * after the outermost destroy. Every method returns at once when the inherited CLOSE flag is set.
 */
package com.alberio.apm.agent.impl.instrumentation.cub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alberio.apm.core.trace.ApplicationLocator;
import com.alberio.apm.core.trace.FragmentTracker;
import com.alberio.apm.core.trace.Logger;

import java.util.WeakHashMap;

public class WsFragmentMonitor extends ApplicationLocator {

    private static final String TAG = "WsFragmentMonitor";
    /**
     * Separate from the activity map, so a fragment and an activity never share a record; weak
     * keys let fragments that never reach fragmentOnDestroyEnd be dropped once collected.
     */
    private static final WeakHashMap<Object, LifeCycleCount> lifeCycleCounts = new WeakHashMap<>();

    public static void fragmentOnCreateBegin(Object thiz, String name, Bundle savedInstanceState) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnCreateBegin: " + name + "#onCreate");

        // Get or create the record and enter ON_CREATE; a nested create on the same fragment
        // returns a count above 0 and is not reported.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        lifeCycleCount = null == lifeCycleCount ? new LifeCycleCount() : lifeCycleCount;
        int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_CREATE);
        if (count > 0) return;
        // Stored only on the outermost entry; a nested entry can only have come from the map,
        // since a new record always returns 0.
        lifeCycleCounts.put(thiz, lifeCycleCount);

        FragmentTracker.onFragmentCreateBegin(thiz, name);
    }

    public static void fragmentOnCreateEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnCreateEnd...");

        // An end with no record is forwarded unconditionally; with a record, only the end that
        // brings the depth to 0 is forwarded.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_CREATE);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentCreateEnd(thiz);
    }

    public static void fragmentOnCreateViewBegin(Object thiz, String name, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnCreateViewBegin: " + name + "#onCreate");

        // Entering ON_CREATE_VIEW switches the record's state and restarts its counter, so this
        // entry counts from 0 whatever depth ON_CREATE had reached.
        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_CREATE_VIEW);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentCreateViewBegin(thiz, name);
    }

    public static void fragmentOnCreateViewEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnCreateViewEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            // If another state was entered since the matching begin, decrementCount resets and
            // returns 0, so this end is reported.
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_CREATE_VIEW);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentCreateViewEnd(thiz);
    }

    public static void fragmentOnStartBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnStartBegin: " + name + "#onStart");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_START);
            if (count > 0) return;
        }
        // Create, create-view, start, resume and destroy-view begins pass the fragment and its
        // name to FragmentTracker; pause, stop and destroy begins pass only the name.
        FragmentTracker.onFragmentStartBegin(thiz, name);
    }

    public static void fragmentOnStartEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnStartEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_START);
            if (count > 0) return;
        }
        // Create, create-view, start and resume ends pass the fragment; pause, stop, destroy-view
        // and destroy ends pass nothing.
        FragmentTracker.onFragmentStartEnd(thiz);
    }

    public static void fragmentOnResumeBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnResumeBegin: " + name + "#onResume");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            // Example: start begin and end leave the counter at 0 in ON_START; resume begin then
            // switches to ON_RESUME, resets, gets 0 and is reported.
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_RESUME);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentResumeBegin(thiz, name);
    }

    public static void fragmentOnResumeEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnResumeEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_RESUME);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentResumeEnd(thiz);
    }

    public static void fragmentOnPauseBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnPauseBegin: " + name + "#onPause");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_PAUSE);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentPauseBegin(name);
    }

    public static void fragmentOnPauseEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnPauseEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_PAUSE);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentPauseEnd();
    }

    public static void fragmentOnStopBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnStopBegin: " + name + "#onStop");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_STOP);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentStopBegin(name);
    }

    public static void fragmentOnStopEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnStopEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_STOP);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentStopEnd();
    }

    public static void fragmentOnDestroyViewBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnDestroyBegin: " + name + "#onDestroy");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            // ON_DESTROY_VIEW is its own state, so the view teardown is counted apart from the
            // later ON_DESTROY.
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_DESTROY_VIEW);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentDestroyViewBegin(thiz, name);
    }

    public static void fragmentOnDestroyViewEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnDestroyEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_DESTROY_VIEW);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentDestroyViewEnd();
    }

    public static void fragmentOnDestroyBegin(Object thiz, String name) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnDestroyBegin: " + name + "#onDestroy");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            // Without a record, as for a fragment whose create was not seen, every destroy begin
            // is forwarded.
            int count = lifeCycleCount.incrementCount(LifeCycleCount.State.ON_DESTROY);
            if (count > 0) return;
        }
        FragmentTracker.onFragmentDestroyBegin(name);
    }

    public static void fragmentOnDestroyEnd(Object thiz) {
        if (CLOSE) return;
        Logger.debugTagged(TAG, "fragmentOnDestroyEnd...");

        LifeCycleCount lifeCycleCount = lifeCycleCounts.get(thiz);
        if (lifeCycleCount != null) {
            int count = lifeCycleCount.decrementCount(LifeCycleCount.State.ON_DESTROY);
            if (count > 0) return;
        }
        // The record is dropped only after the outermost destroy end and before FragmentTracker is
        // told; a nested end with depth above 0 has already returned and keeps it.
        lifeCycleCounts.remove(thiz);
        FragmentTracker.onFragmentDestroyEnd();
    }
}
