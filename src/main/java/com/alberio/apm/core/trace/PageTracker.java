/*
 * Tracks page views and startup time from hook calls placed at the begin and end of Application
 * and Activity lifecycle methods, keeping all state in static fields. The time each activity
 * spends in onCreate, onStart and onResume is summed into pageTimeCost. At resume end, a PageData
 * record naming the page, its title and the previous page goes to Collector, and a single page
 * timer measures stay time between reported pages. A move to the background is recorded as an
 * "@background" page. StartupData covers cold start from attachBaseContext to the first resume
 * end, and hot start (type 2) after a return from the background.
 */
package com.alberio.apm.core.trace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.apm.core.PageData;
import com.alberio.apm.core.StartupData;
import com.alberio.apm.core.crypto.ViewInspector;

import java.util.concurrent.atomic.AtomicReference;

public final class PageTracker {
    private static final String TAG = Logger.TAG;
    @SuppressLint("StaticFieldLeak")
    private static volatile Activity currentActivity = null;
    public static String pageName = "@appstart";
    private static String previousPage = "";
    private static String previousFragment = "";
    private static String fragmentName = "";
    private static String subComponentName = "";
    private static final String APP_START_PAGE = "@appstart";
    private static final String BACKGROUND_PAGE = "@background";


    /**
     * False only after onActivityStopEnd sees the app in the background; onActivityStartBegin sets
     * it back to true.
     */
    private static boolean foreground = true;
    /**
     * Set when an activity begins destroying while the app is in the background, so the next start
     * is not treated as a return to the foreground.
     */
    private static boolean pendingDestroy = false;
    /**
     * Milliseconds spent so far in the current page's lifecycle stages; each stage end adds now
     * minus stageStartTime.
     */
    private static long pageTimeCost = 0;
    private static long stageStartTime = 0;
    private static final AtomicReference<PageData> currentPageData = new AtomicReference<>();

    private static long pageStartTime = 0;
    /**
     * Last measured stay in ms: -1 before any timer has run, 0 while the timer runs, otherwise the
     * duration read by stopPageTimer.
     */
    private static volatile long stayTime = -1;

    private static final AtomicReference<StartupData> startupData = new AtomicReference<>();

    private static void startPageTimer() {
        Logger.debugTagged(Logger.TAG, "start");
        stayTime = 0;
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Example: a timer started at 5000 ms and stopped at 8000 ms gives a stay of 3000. With no
     * running timer the stay is 0, and either way the timer is cleared.
     */
    private static void stopPageTimer() {
        Logger.debugTagged(Logger.TAG, "end");
        if (pageStartTime <= 0) {
            stayTime = 0;
            Log.e(TAG, "update page consuming error. start time : " + pageStartTime);
            pageStartTime = 0;
            return;
        }
        stayTime = System.currentTimeMillis() - pageStartTime;
        pageStartTime = 0;
    }

    /**
     * Flushes page data that was not reported at resume end, with its stage cost and the stay read
     * from the page timer. It leaves currentPageData set, and callers replace it right after.
     */
    public static void reportCurrentPage() {
        if (Collector.getInstance().disabled) {
            return;
        }
        PageData data = currentPageData.get();
        if (data != null) {
            data.timeCost = pageTimeCost;
            stopPageTimer();
            data.perStayTime = stayTime;
            Collector.getInstance().addPage(data);
        }
    }

    /**
     * Must run before the other startup hooks, because onAttachBaseContextEnd and
     * onApplicationCreateBegin read startupData without a null check. The same time is used as the
     * record's start and its init start.
     */
    public static void onAttachBaseContextBegin() {
        long attachStartTime = System.currentTimeMillis();
        startupData.set(new StartupData(attachStartTime));
        startupData.get().setInitStart(attachStartTime);
        Logger.debug("applicationAttachBaseContextBegin...");
    }

    public static void onAttachBaseContextEnd() {
        long attachEndTime = System.currentTimeMillis();
        startupData.get().setInitEnd(attachEndTime);
        Logger.debug("applicationAttachBaseContextEnd...");
    }

    public static void onApplicationCreateBegin(Object obj) {
        if (Collector.getInstance().isNotStarted()) {
            Collector.getInstance().start((((Application) obj).getApplicationContext()));
        }
        if (Collector.getInstance().disabled) {
            // Clearing the record makes reportStartup a no-op, so no startup is reported while the
            // collector is disabled.
            startupData.set(null);
            return;
        }
        // Type 0 marks the first start (the switch file was just created) and 1 any other cold
        // start; beginHotStartup uses 2.
        startupData.get().setType(Collector.getInstance().configCreated ? 0 : 1);
        Logger.debug("applicationOnCreateBegin...");
    }

    public static void onApplicationCreateEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        long createEndTime = System.currentTimeMillis();
        startupData.get().setCreateEnd(createEndTime);
        Logger.debug("applicationOnCreateEnd...");
    }

    /**
     * Reports any pending page, moves the current names into previous, clears the fragment and sub
     * component names, and starts a new PageData with zero cost. Example: with pageName "Main" and
     * fragmentName "Home", switching to "Detail" creates a page whose previous name is
     * "Main#Home".
     */
    private static void changeActivityAndInitPageData(Object obj, String name) {
        Logger.debug("changeActivityAndInitPageData");
        PageData data = currentPageData.get();
        if (data != null) {
            reportCurrentPage();
        }
        pageTimeCost = 0;
        //clear sub page name if we create a new activity
        subComponentName = "";
        previousPage = pageName;
        previousFragment = fragmentName;
        //clear sub page name if we create a new activity
        fragmentName = "";
        pageName = name;
        currentActivity = (Activity) obj;
        data = new PageData(name, name, (TextUtils.isEmpty(previousFragment) ? previousPage : previousPage + "#" + previousFragment), System.currentTimeMillis(), 0);
        currentPageData.set(data);
    }

    private static String getPreviousFullName() {
        if (TextUtils.isEmpty(previousFragment)) {
            return previousPage;
        }
        return previousPage + "#" + previousFragment;
    }

    public static void onActivityCreateBegin(Object obj, String name) {
        Logger.debug("activityOnCreateBegin: " + name + "#onCreate");
        if (Collector.getInstance().isNotStarted()) {
            Collector.getInstance().start((((Activity) obj).getApplicationContext()));
        }
        if (Collector.getInstance().disabled) {
            return;
        }
        pageTimeCost = 0;
        stageStartTime = System.currentTimeMillis();
        changeActivityAndInitPageData(obj, name);
    }

    public static void onActivityCreateEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnCreateEnd...");
        // Runs before the stage time is added. While foreground is false, this reports any
        // unreported startup and begins a hot startup record.
        beginHotStartup();
        pageTimeCost += System.currentTimeMillis() - stageStartTime;
    }

    /**
     * A new page starts only when the restarting activity differs from the current one by
     * hashCode; the same activity coming back keeps its page data.
     */
    public static void onActivityRestartBegin(Object obj, String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnRestartBegin: " + name + "#onRestart");
        beginHotStartup();
        if (currentActivity == null) {
            changeActivityAndInitPageData(obj, name);
        } else if (currentActivity.hashCode() != obj.hashCode()) {
            changeActivityAndInitPageData(obj, name);
        }
    }

    public static void onActivityRestartEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnRestartEnd...");
    }

    public static void onActivityStartBegin(Object obj, String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnStartBegin: " + name + "#onStart" + foreground + pendingDestroy);
        stageStartTime = System.currentTimeMillis();
        if (!foreground && !pendingDestroy) {
            //运行过程中从后台切到前台 onStartup activity启动时间更新
            pageTimeCost = 0;
            Logger.debug(">>>>>>>>>>>>>>>>>>>切到前台 activity process");
            // Setting pageName to "@background" before the switch makes the new page report
            // "@background" as its previous page.
            pageName = BACKGROUND_PAGE;
            fragmentName = "";
            changeActivityAndInitPageData(obj, name);
        }
        foreground = true;
        pendingDestroy = false;
    }

    public static void onActivityStartEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnStartEnd...");
        pageTimeCost += System.currentTimeMillis() - stageStartTime;
    }

    public static void onActivityResumeBegin(String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnResumeBegin: " + name + "#onResume");
        stageStartTime = System.currentTimeMillis();
    }

    public static void onActivityResumeEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnResumeEnd..." + startupData + currentPageData + currentActivity);
        long resumeEndTime;
        // The first resume end closes the pending cold or hot startup record; later resumes find
        // none and report nothing.
        reportStartup(resumeEndTime = System.currentTimeMillis());
        pageTimeCost += resumeEndTime - stageStartTime;
        PageData data = currentPageData.get();
        if (currentActivity != null && data != null) {
            String activityTitle = ViewInspector.getActivityTitle(currentActivity);
            // Example: onCreate taking 40 ms, onStart 10 ms and onResume 30 ms give a timeCost of
            // 80.
            data.timeCost = (int) pageTimeCost;
            // A non-empty activity title becomes the fragment part of the names, as in
            // "Main#Title". The sub component uses the fragment name kept by onFragmentStartBegin
            // if there is one, otherwise the page name.
            if (!TextUtils.isEmpty(activityTitle)) {
                fragmentName = activityTitle;
                data.activity = (pageName + "#" + fragmentName);
                data.subComponent = ((TextUtils.isEmpty(subComponentName) ? pageName : subComponentName) + "#" + fragmentName);
            }

            Logger.debug("activityOnResumeEnd " + data.toString());
            // A page that follows "@appstart" has no timed predecessor, so no stay is read for it;
            // every page then restarts the timer for the next one.
            if (!APP_START_PAGE.contentEquals(data.preActivity)) {
                stopPageTimer();
                data.perStayTime = stayTime;
            }
            startPageTimer();
            Collector.getInstance().addPage(data);
            pageTimeCost = 0;
            // Cleared so that a later reportCurrentPage or page switch does not report this page
            // twice.
            currentPageData.set(null);
        }
    }


    public static void onActivityPauseBegin(String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnPauseBegin: " + name + "#onPause");
    }

    public static void onActivityPauseEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnPauseEnd...");
    }

    public static void onActivityStopBegin(String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnStopBegin: " + name + "#onStop");
    }

    public static void onActivityStopEnd(Object obj) {
        if (Collector.getInstance().disabled) {
            return;
        }
        foreground = isAppInForeground();
        Logger.debug("activityOnStopEnd..." + foreground);
        // When the lifecycle listener reports the background, any pending page is flushed. An
        // "@background" record is then added, whose previous name is the last page with its
        // fragment and whose stay is read from the page timer. The timer then restarts, so the
        // next resumed page's stay covers the time since the move to the background.
        if (!foreground) {
            PageData data = currentPageData.get();
            if (data != null) {
                reportCurrentPage();
                startPageTimer();
            }
            previousPage = pageName;
            pageName = BACKGROUND_PAGE;
            currentActivity = (Activity) obj;
            String previousFullName = previousPage;
            if (!TextUtils.isEmpty(fragmentName)) {
                previousFullName = (previousPage + "#" + fragmentName);
                previousFragment = fragmentName;
            }
            // "@background" has no fragment: a page created next follows "@background" alone.
            fragmentName = "";

            data = new PageData(BACKGROUND_PAGE, BACKGROUND_PAGE, previousFullName, System.currentTimeMillis(), 0);
            currentPageData.set(data);
            stopPageTimer();
            data.perStayTime = stayTime;
            Collector.getInstance().addPage(currentPageData.get());
            pageTimeCost = 0;
            currentPageData.set(null);
            startPageTimer();
            Logger.debug(">>>>>>>>>>>>>>>>>>>切到后台 activity process");
        }
    }

    public static void onActivityDestroyBegin(String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        if (!isAppInForeground()) {
            pendingDestroy = true;
        }
        Logger.debug("activityOnDestroyBegin: " + name + "#onDestroy");
    }

    public static void onActivityDestroyEnd() {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("activityOnDestroyEnd...");
    }

    /**
     * While an activity's page data is still pending, only the fragment name is kept, for resume
     * end to use as the sub component. Otherwise a separate page record is added for the fragment
     * inside the current activity, with the current full name as its previous page and the cost
     * accumulated so far.
     */
    private static void onFragmentStartBegin(String name) {
        if (Collector.getInstance().disabled) {
            return;
        }
        Logger.debug("fragmentOnStartBegin..." + currentPageData.get().toString());
        PageData data = currentPageData.get();
        if (data != null) {
            subComponentName = name;
        } else {
            String fullName = pageName;
            if (!TextUtils.isEmpty(fragmentName)) {
                fullName = (pageName + "#" + fragmentName);
                previousFragment = fragmentName;
            }
            data = new PageData(name, pageName, fullName, System.currentTimeMillis(), pageTimeCost);
            currentPageData.set(data);
            String activityTitle = ViewInspector.getActivityTitle(currentActivity);
            if (!TextUtils.isEmpty(activityTitle)) {
                fragmentName = activityTitle;
                data.activity = (pageName + "#" + fragmentName);
                data.subComponent = (currentPageData.get().subComponent + "#" + fragmentName);
            }
            pageTimeCost = 0;
            Collector.getInstance().addPage(data);
            currentPageData.set(null);
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    private static PageData getCurrentPageData() {
        return currentPageData.get();
    }

    private static String getSubComponentName() {
        if (!TextUtils.isEmpty(subComponentName)) {
            return subComponentName;
        }
        return pageName;
    }

    static String getActivityName() {
        if (!TextUtils.isEmpty(fragmentName)) {
            return pageName + "#" + fragmentName;
        }
        return pageName;
    }

    private static String getPreviousPage() {
        return previousPage;
    }

    /**
     * Reads the state kept by ActivityLifecycleListener, which must be registered for this to
     * change.
     */
    private static boolean isAppInForeground() {
        if (ActivityLifecycleListener.appState == ActivityLifecycleListener.STATE_FOREGROUND) {
            return true;
        }
        return false;
    }


    /**
     * Acts only after a move to the background: any unreported startup record ends now, and a new
     * type-2 record starts at the same moment.
     */
    private static void beginHotStartup() {
        if (!foreground) {
            long currentTime = System.currentTimeMillis();
            reportStartup(currentTime);
            startupData.set(new StartupData(currentTime));
            startupData.get().setType(2);
        }
    }

    /**
     * Each record is reported once; it is cleared after being added, so a second call does
     * nothing.
     */
    private static void reportStartup(long loadEnd) {
        if (startupData.get() != null) {
            startupData.get().setLoadEnd(loadEnd);
            Collector.getInstance().addStartup(startupData.get());
            startupData.set(null);
        }
    }
}
