/*
 * Drives FragmentTimer from instrumented fragment lifecycle hooks, keeping one timer per fragment
 * in a static map. A timer is created at onCreate begin, or at onCreateView begin if none exists.
 * Each begin/end pair for create, createView, start and resume adds an interval, and resume end
 * removes the timer and reports it. Destroy-view begin and flushAll report any timers still
 * pending; the pause, stop and destroy hooks only log.
 */
package com.alberio.apm.core.trace;

import android.app.Activity;
import android.text.TextUtils;

import com.alberio.apm.core.crypto.ViewInspector;

import java.util.HashMap;
import java.util.Map;

public final class FragmentTracker {
    private static final String TAG = "WsCub";
    /**
     * A plain HashMap keyed by the fragment's equals and hashCode. Creating a timer again for the
     * same key replaces the earlier one without reporting it.
     */
    private static final Map<Object, FragmentTimer> fragmentTimers = new HashMap<>();

    public static void flushAll() {
        if (Collector.getInstance().disabled) {
            return;
        }
        // finish goes through Collector.addPage and never touches this map, so iterating here and
        // clearing only after the loop avoids a ConcurrentModificationException.
        for (Object key : fragmentTimers.keySet()) {
            FragmentTimer timer = fragmentTimers.get(key);
            if (timer != null) {
                timer.finish();
            }
        }
        fragmentTimers.clear();
    }

    public static void onFragmentCreateBegin(Object fragment, String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnCreateBegin: " + fragmentName + "#onCreate");

        // The timer takes PageTracker's current page name and activity at this moment. Its
        // constructor opens the first interval, which onFragmentCreateEnd closes.
        FragmentTimer fragmentTimer = new FragmentTimer(
                fragmentName,
                PageTracker.pageName,
                PageTracker.getCurrentActivity(),
                PageTracker.getActivityName()
        );
        fragmentTimers.put(fragment, fragmentTimer);
    }

    public static void onFragmentCreateEnd(Object fragment) {
        if (Collector.getInstance().disabled) {
            return;
        }
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayEnd();
        }
        Logger.debug("fragmentOnCreateEnd...");
    }

    public static void onFragmentCreateViewBegin(Object fragment, String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnCreateViewBegin: " + fragmentName + "#onCreateView");
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayStart();
        } else {
            // No timer exists when onCreate was not seen or the fragment was already reported, so
            // a new timer starts counting from here.
            fragmentTimer = new FragmentTimer(
                    fragmentName,
                    PageTracker.pageName,
                    PageTracker.getCurrentActivity(),
                    PageTracker.getActivityName()
            );
            fragmentTimers.put(fragment, fragmentTimer);
        }
    }

    public static void onFragmentCreateViewEnd(Object fragment) {
        if (Collector.getInstance().disabled) {
            return;
        }
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayEnd();
            Activity activity = PageTracker.getCurrentActivity();
            String title = ViewInspector.getActivityTitle(activity);
            // Same title suffixing as the FragmentTimer constructor, but using the activity's
            // title at this point rather than at construction.
            if (!TextUtils.isEmpty(title)) {
                fragmentTimer.pageData.activity = fragmentTimer.component + "#" + title;
                fragmentTimer.pageData.subComponent = fragmentTimer.fragmentName + "#" + title;
            }
        }
        Logger.debug("fragmentOnCreateViewEnd...");
    }

    public static void onFragmentStartBegin(Object fragment, String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnStartBegin: " + fragmentName + "#onStart");
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayStart();
        }
    }

    public static void onFragmentStartEnd(Object fragment) {
        if (Collector.getInstance().disabled) {
            return;
        }
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayEnd();
        }
        Logger.debug("fragmentOnStartEnd...");
    }

    public static void onFragmentResumeBegin(Object fragment, String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnResumeBegin: " + fragmentName + "#onResume");
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            fragmentTimer.markDisplayStart();
        }
    }

    public static void onFragmentResumeEnd(Object fragment) {
        if (Collector.getInstance().disabled) {
            return;
        }
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            // Removing the timer before finishing it keeps a later destroy-view or flushAll from
            // reporting the same fragment twice.
            fragmentTimers.remove(fragment);

            fragmentTimer.markDisplayEnd();
            fragmentTimer.finish();
        }
        Logger.debug("fragmentOnResumeEnd...");
    }

    public static void onFragmentPauseBegin(String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnPauseBegin: " + fragmentName + "#onPause");
    }

    public static void onFragmentPauseEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnPauseEnd...");
    }

    public static void onFragmentStopBegin(String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnStopBegin: " + fragmentName + "#onStop");
    }

    public static void onFragmentStopEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnStopEnd...");
    }

    public static void onFragmentDestroyViewBegin(Object fragment, String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        FragmentTimer fragmentTimer = fragmentTimers.get(fragment);
        if (fragmentTimer != null) {
            // Reports fragments torn down before resume end; no interval is closed here, so time
            // since the last end hook is not added.
            fragmentTimers.remove(fragment);
            fragmentTimer.finish();
        }
        Logger.debug("fragmentOnDestroyViewBegin: " + fragmentName + "#onDestroyView");
    }

    public static void onFragmentDestroyViewEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnDestroyViewEnd...");
    }

    public static void onFragmentDestroyBegin(String fragmentName) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnDestroyBegin: " + fragmentName + "#onDestroy");
    }

    public static void onFragmentDestroyEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnDestroyEnd...");
    }
}
