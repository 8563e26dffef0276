/*
 * Collects startup, page and action records into bounded caches and hands each one, through clone,
 * to every registered Cubable listener, mostly on the shared executor. start reads an on-disk
 * switch once. It either closes the three instrumentation monitors or registers an activity
 * lifecycle listener, and after a disabled start almost every method returns early. Actions are
 * built on the worker thread and wait there until setConsumingTime supplies a duration.
 * recordTouch and getTouchPosition share one touch record, which findTouchedView uses to hit-test
 * the current activity's views.
 */
package com.alberio.apm.core.trace;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alberio.apm.agent.impl.instrumentation.cub.WsActionMonitor;
import com.alberio.apm.agent.impl.instrumentation.cub.WsAppMonitor;
import com.alberio.apm.agent.impl.instrumentation.cub.WsFragmentMonitor;
import com.alberio.apm.core.ActionData;
import com.alberio.apm.core.Cubable;
import com.alberio.apm.core.PageData;
import com.alberio.apm.core.StartupData;
import com.alberio.apm.core.WsCub;
import com.alberio.muf.thread.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Collector {

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed
     * instance.
     */
    private static volatile Collector instance;
    /**
     * Set by the first start call so that later calls return at once, whatever the switch said.
     */
    private boolean started = false;
    public final List<StartupData> startupList = Collections.synchronizedList(new ArrayList<StartupData>());
    // 只缓存最近的20条数据
    public final List<PageData> pageList = Collections.synchronizedList(new ArrayList<PageData>());
    public final List<ActionData> actionList = Collections.synchronizedList(new ArrayList<ActionData>());
    /**
     * Applies to each of the three cache lists: adding a 21st entry removes the entry at index 0,
     * so each list holds the 20 newest.
     */
    private static final int MAX_CACHE_SIZE = 20;
    /**
     * -1 means no duration has been supplied yet; addAction's worker task polls until the value is
     * non-negative. Static and volatile so a write from another thread is seen by the polling
     * loop.
     */
    private static volatile long consumingTime = -1;
    /**
     * Holds the id of the most recently built action; it is written inside addAction's task under
     * actionLock.
     */
    public String currentActionId = "";
    /**
     * Set from readSwitch in start; FragmentTracker also reads this field before doing any work.
     */
    public boolean disabled = false;
    /**
     * True once readSwitch found no config file and went down the create branch.
     */
    public boolean configCreated = false;
    private final boolean debug = false;

    /**
     * One shared, mutable record of the last touch; recordTouch writes it and getTouchPosition
     * reads it, both under touchLock.
     */
    final TouchPosition touchPosition = new TouchPosition();
    final Object touchLock = new Object();

    public final List<Cubable> listeners = Collections.synchronizedList(new ArrayList<Cubable>());

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor only starts threads beyond the
     * core size when the queue is full, so tasks in practice run one at a time in submission order
     * on a single thread.
     */
    public ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 5, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("WsCub"));

    /**
     * Set once, when getInstance first creates the instance.
     */
    public volatile long startTime = 0L;

    /**
     * Held while an action is built and dispatched, and while resetTracking clears the listeners,
     * so the two never interleave.
     */
    final Object actionLock = new Object();

    /**
     * The fields are package-private because TouchViewFinder reads x and y directly; a time of 0
     * means no touch has been recorded, and getTouchPosition treats that as stale.
     */
    public static final class TouchPosition {
        float x = 0f;
        float y = 0f;
        long time = 0L;

        private void setPosition(float x, float y) {
            this.x = x;
            this.y = y;
        }

        private void setTime(long time) {
            this.time = time;
        }

        private float getX() {
            return x;
        }

        private float getY() {
            return y;
        }

        private long getTime() {
            return time;
        }
    }

    public static Collector getInstance() {
        if (instance == null) {
            // Locks on WsCub.class rather than Collector.class; the second null check stops two
            // racing threads from each creating an instance.
            synchronized (WsCub.class) {
                if (instance == null) {
                    // 防止Collector被重复创建
                    instance = new Collector();
                    if (instance.startTime <= 0) {
                        instance.startTime = System.currentTimeMillis();
                    }
                }
            }
        }

        return instance;
    }

    public final void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        // debug is a final false, so the switch file is always read on the first start.
        if (!debug) {
            disabled = readSwitch(context);
            // When disabled, the monitors are closed, no lifecycle listener is registered and
            // core-thread timeout is left off.
            if (disabled) {
                WsActionMonitor.CLOSE = true;
                WsAppMonitor.CLOSE = true;
                WsFragmentMonitor.CLOSE = true;
                Logger.infoTagged("WsCub", "Switch Closed");
                return;
            }
        }
        // Lets the single core thread end after the 1-second keep-alive when no tasks are queued.
        executor.allowCoreThreadTimeOut(true);
        ActivityLifecycleListener listener = new ActivityLifecycleListener();
        // getApplicationContext must return an Application, or this cast throws
        // ClassCastException.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(listener);
        Logger.infoTagged("WsCub", "cub start success.");
    }

    /**
     * Returns true only until start has run once; a start that found the switch closed still
     * counts as started.
     */
    public final boolean isNotStarted() {
        if (!started) {
            return true;
        }
        return false;
    }

    private boolean isDisabled() {
        return disabled;
    }

    /**
     * Registers a listener and replays the cached records to it synchronously on the calling
     * thread.
     */
    private void addListener(final Cubable listener) {
        if (disabled) {
            return;
        }
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // contains uses equals, so registering an equal listener again neither adds it nor
            // replays the caches.
            if (!listeners.contains(listener)) {
                listeners.add(listener);

                // 新的观察者先补发已缓存的数据
                synchronized (actionList) {
                    // The replay goes actions, then pages, then startups, each in cache order; a
                    // clone failure is logged and only that entry is skipped.
                    for (ActionData action : actionList) {
                        try {
                            listener.onAction(action.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (pageList) {
                    for (PageData page : pageList) {
                        try {
                            listener.onPageChange(page.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (startupList) {
                    for (StartupData startup : startupList) {
                        try {
                            listener.onStartup(startup.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void removeListener(Cubable listener) {
        if (disabled) {
            return;
        }
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Flushes the pending action, the current page and all fragment timers, then drops every
     * listener.
     */
    public void resetTracking() {
        if (disabled) {
            return;
        }
        EventHook.endAction();
        PageTracker.reportCurrentPage();
        FragmentTracker.flushAll();

        // 主动延迟更新被观察者
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3);
                    // Taking actionLock keeps the clear from happening in the middle of an
                    // action's dispatch loop in addAction.
                    synchronized (actionLock) {
                        listeners.clear();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Caches a startup record and queues one delivery task per current listener.
     */
    final void addStartup(final StartupData startup) {
        if (disabled) {
            return;
        }
        if (startup == null) {
            return;
        }

        synchronized (startupList) {
            startupList.add(startup);

            // Example: when the list holds 20 entries, adding one makes the size 21 and the oldest
            // entry at index 0 is removed, leaving 20.
            if (startupList.size() > MAX_CACHE_SIZE) {
                startupList.remove(0);
            }
        }

        synchronized (listeners) {
            Logger.info("new startup " + startup.toString());
            for (final Cubable listener : listeners) {
                // Each listener gets its own task, and clone is called on the worker at delivery
                // time, so a slow or failing listener does not hold up the caller.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onStartup(startup.clone());
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same caching and per-listener delivery as addStartup, used by FragmentTimer.finish.
     */
    final void addPage(final PageData page) {
        if (disabled) {
            return;
        }
        if (page == null) {
            return;
        }

        synchronized (pageList) {
            pageList.add(page);

            // 大于最大缓存数据长度时，清理队头数据
            if (pageList.size() > MAX_CACHE_SIZE) {
                pageList.remove(0);
            }
        }

        synchronized (listeners) {
            Logger.info("new page " + page.toString());
            for (final Cubable listener : listeners) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onPageChange(page.clone());
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true whenever the collector is not disabled, even if the task later drops the action
     * for an empty type. The timestamp is taken here on the caller's thread, so time spent in the
     * queue does not shift it.
     */
    public final boolean addAction(final Object object, final Object viewId, final String componentName, final String type, final Object oldData) {
        if (disabled) {
            return false;
        }
        final long now = System.currentTimeMillis();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ActionData action = new ActionData(object, viewId, componentName, type, now, oldData);
                synchronized (actionLock) {
                    // The id is updated before the type check, so a rejected action still becomes
                    // the current action.
                    currentActionId = action.actionId;
                    if (TextUtils.isEmpty(action.type)) {
                        Log.e("WsCub", "ActionData error, type is null.");
                        return;
                    }

                    // 等待耗时被设置
                    long consuming;
                    // Sleeps 3 ms per round until consumingTime is non-negative. Only
                    // setConsumingTime writes the field, so once it has stored a non-negative
                    // value each later action takes that latest value after a single sleep. While
                    // the loop runs, the worker runs no other queued task.
                    do {
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while ((consuming = consumingTime) < 0);
                    action.actionConsuming = consuming;

                    synchronized (actionList) {
                        actionList.add(action);

                        if (actionList.size() > MAX_CACHE_SIZE) {
                            actionList.remove(0);
                        }
                    }

                    // Unlike pages and startups, actions are delivered inline on this worker
                    // thread, in listener order, while both actionLock and the listeners lock are
                    // held.
                    synchronized (listeners) {
                        Logger.info("new action " + action.toString());
                        for (Cubable listener : listeners) {
                            try {
                                if (listener != null) {
                                    listener.onAction(action.clone());
                                }
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        return true;
    }

    /**
     * Delivers an existing action to the listeners without caching it or changing currentActionId.
     */
    private void dispatchAction(final ActionData action) {
        if (disabled) {
            return;
        }
        if (action == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    Logger.info("new action " + action.toString());
                    for (final Cubable listener : listeners) {
                        try {
                            if (listener != null) {
                                listener.onAction(action.clone());
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public final boolean addAction(final Object object, final Object viewId, final String type) {
        // Passes an empty component name and the boxed Integer 0 as oldData.
        return addAction(object, viewId, "", type, 0);
    }

    public final void setConsumingTime(long duration) {
        if (disabled) {
            return;
        }
        // Read by the polling loop in addAction's task.
        consumingTime = duration;
    }

    /**
     * Returns the first view under the last touch if that touch is under 120 ms old; returns null
     * when there is no recent touch, no current activity or no view hit.
     */
    private View findTouchedView() {
        if (disabled) {
            return null;
        }
        View v = null;
        Logger.debug("tryGetViewFromPerPos");

        TouchPosition touchPosition = getTouchPosition();
        Activity activity = PageTracker.getCurrentActivity();

        if (touchPosition != null && activity != null) {
            Window window = activity.getWindow();
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            ArrayList<View> views = TouchViewFinder.findViewsAt(decorView, touchPosition);

            // findViewsAt lists candidates depth-first with parents first, so this returns the
            // outermost matching view.
            for (View view : views) {
                v = view;
                if (v != null) {
                    Logger.debug("tryGetViewFromPerPos Success." + v.toString());
                    break;
                }
            }
        }
        return v;
    }

    /**
     * Stamps the touch time on the calling thread, then updates the shared record asynchronously.
     */
    void recordTouch(float x, final float y) {
        if (disabled) {
            return;
        }
        final long time = System.currentTimeMillis();
        // Copies x into a final local so the anonymous Runnable can capture it.
        final float fx = x;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The write happens later on the worker, so a getTouchPosition call made right
                // after may still see the previous touch.
                synchronized (touchLock) {
                    Collector.this.touchPosition.setPosition(fx, y);
                    Collector.this.touchPosition.setTime(time);
                    Logger.debug("setTouchPosition " + (System.currentTimeMillis() - time));
                }
            }
        });
    }

    private String getCurrentActionId() {
        if (disabled) {
            return "";
        }
        return currentActionId;
    }

    /**
     * Returns the shared record only if it is under 120 ms old. Example: a touch stamped at 1000
     * gives the record at 1100 (difference 100) and null at 1120 (difference 120).
     */
    public final TouchPosition getTouchPosition() {
        if (disabled) {
            return null;
        }
        synchronized (touchLock) {
            TouchPosition touchPosition = Collector.this.touchPosition;
            TouchPosition result = null;
            long now = System.currentTimeMillis();
            if (now - touchPosition.getTime() < 120) {
                // This is the live shared object, not a copy; a later recordTouch changes the
                // values the caller sees.
                result = touchPosition;
            }
            return result;
        }
    }

    /**
     * Returns true when monitoring should be disabled, which is the stored cub_switch value; a
     * null context also yields true.
     */
    private boolean readSwitch(Context context) {
        if (context == null) {
            return true;
        }
        boolean result;
        String path = getConfigPath(context);
        File config = new File(path);
        if (config.exists() && config.isFile()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(config));
                String content;
                while ((content = reader.readLine()) != null) {
                    stringBuilder.append(content);
                }
                reader.close();

                JSONObject jsonObject = null;
                try {
                    // An empty file is not parsed and a parse error is only logged. Both cases
                    // fall back to an empty object, so optBoolean returns its default true.
                    if (stringBuilder.length() > 0) {
                        jsonObject = new JSONObject(stringBuilder.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }

                result = jsonObject.optBoolean("cub_switch", true);
            } catch (IOException e) {
                e.printStackTrace();

                // A read failure yields false, so monitoring stays enabled.
                return false;
            }
        } else {
            try {
                // Also reached when the path exists but is not a regular file; then nothing is
                // created, but the result is still false.
                if (!config.exists()) {
                    File dir = config.getParentFile();
                    if (dir.isDirectory() || dir.mkdirs()) {
                        if (!config.createNewFile()) {
                            Log.e("WsCub", "Create config error");
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Whether or not the file could be created, this start runs enabled.
            this.configCreated = true;
            result = false;
        }

        return result;
    }

    /**
     * Stores closed as cub_switch, which readSwitch returns as disabled on a later start; the
     * current session's disabled flag is not changed.
     */
    public static void setSwitch(Context context, boolean closed) {
        if (context == null) {
            return;
        }

        String path = getConfigPath(context);
        File config = new File(path);
        try {
            if (!config.exists()) {
                File dir = config.getParentFile();
                if (dir.isDirectory() || dir.mkdirs()) {
                    if (!config.createNewFile()) {
                        Log.e("WsCub", "Create config error");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (!config.exists() || !config.isFile()) {
            return;
        }

        try {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(config));
            String content;
            while ((content = reader.readLine()) != null) {
                stringBuilder.append(content);
            }
            reader.close();

            JSONObject jsonObject = null;
            try {
                // Content that does not parse, including an empty file, is replaced by an object
                // holding only cub_switch.
                jsonObject = new JSONObject(stringBuilder.toString());

            } catch (Throwable e) {
                // ignored
            }

            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put("cub_switch", closed);

            // FileWriter truncates the file, so the whole JSON object is rewritten; the writer is
            // closed in finally even if the write fails.
            FileWriter writer = new FileWriter(config);
            try {
                writer.write(jsonObject.toString());
                writer.flush();
            } finally {
                writer.close();
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds filesDir/<sanitized process name>/ws_cub.config, so each process of the app keeps its
     * own switch file.
     */
    private static String getConfigPath(Context context) {
        if (context == null) {
            return "";
        }

        String dir = context.getFilesDir() + "/" + getSafeProcessName(context);
        String name = "ws_cub.config";
        return dir + "/" + name;
    }

    /**
     * Caches the process name after a successful lookup; it stays empty when no process entry
     * matches.
     */
    private static String processName = "";

    private static String getSafeProcessName(Context context) {
        String rawName = getProcessName(context);
        // Replaces each listed ASCII or full-width punctuation character with an underscore so the
        // name is usable as a directory. Example: "com.app:push" becomes "com.app_push"; the dot
        // is not in the set.
        return Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]").matcher(rawName).replaceAll("_").trim();
    }

    /**
     * Finds the name of this process by matching myPid against the running app processes.
     */
    private static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        if (context == null) {
            return "unknown";
        }
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService
                (Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) {
            return "unknown";
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();

        if (runningAppProcesses == null) {
            Log.e("WsCub", "RunningAppProcesses is null .");
            return "unknown";
        }

        // The loop runs to the end, so the last matching entry wins. If none matches, the method
        // returns an empty string and the next call queries again.
        for (int i = 0; i < runningAppProcesses.size(); i++) {
            if (runningAppProcesses.get(i).pid == pid) {
                processName = runningAppProcesses.get(i).processName;
            }
        }

        return processName;
    }
}
