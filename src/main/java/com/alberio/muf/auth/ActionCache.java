/*
 * Collects user actions from the optional WsCub component into a bounded in-memory list and hands
 * back the most recent ones as JSON. startCollect registers a callback that appends each action's
 * string form and records its id, and getRecentActions later parses the newest entries; both sides
 * lock on the list. Nothing is collected when WsCub is absent from the classpath.
 */
package com.alberio.muf.auth;

import android.content.Context;

import com.alberio.apm.core.ActionData;
import com.alberio.apm.core.Cubable;
import com.alberio.apm.core.PageData;
import com.alberio.apm.core.StartupData;
import com.alberio.apm.core.WsCub;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.thread.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionCache {

    /**
     * Holds actionData.toString() strings, oldest first; guarded by synchronizing on the list
     * itself.
     */
    final List<String> actionCache = new ArrayList<>();
    public int maxSize = 20;
    /**
     * Written inside the callback's lock but read without it; volatile makes the latest write
     * visible to readers.
     */
    private volatile String lastActionId = "";

    /**
     *
     * @param maxSize >0 <=100，只返回最近的maxSize个操作
     */
    public ActionCache(int maxSize) {
        // Out-of-range sizes keep the default 20, for example 0 or 150.
        if (maxSize > 0 && maxSize <= 100) {
            this.maxSize = maxSize;
        }
    }

    /**
     * stop collect user action for user report.
     */
    public void stopCollect() {
        if (isContainCub()) {
            WsCub.getInstance().stop();
        }
    }

    /**
     * start the collection of the user's operation on the terminal and save it for user report.
     */
    public void startCollect(final Context appContext) {
        if (isContainCub()) {
            WsCub.getInstance().setThreadPool(ThreadManager.getInstance().commonExecutor);
            WsCub.getInstance().start(appContext, new Cubable() {

                @Override
                public void onAction(ActionData actionData) {
                    if (actionData == null) {
                        return;
                    }

                    synchronized (actionCache) {
                        try {
                            lastActionId = actionData.actionId;

                            actionCache.add(actionData.toString());
                            // There is one add per call, so removing the head keeps the list at no
                            // more than 120 entries, independent of maxSize.
                            if (actionCache.size() > 120) {
                                actionCache.remove(0);
                            }
                        } catch (Exception e) {
                            MUFLog2.logErrorStackTrace(e);
                        }
                    }
                }

                @Override
                public void onPageChange(PageData pageData) {
                    // do nothing
                }

                @Override
                public void onStartup(StartupData startupData) {
                    // do nothing
                }
            });
        }
    }

    public static boolean isContainCub() {
        try {
            // A class lookup by name lets the cache run without the WsCub library present.
            Class.forName("com.alberio.apm.core.WsCub");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * get the latest actions of the user before operation.
     */
    public JSONArray getRecentActions() {
        JSONArray actionArray = new JSONArray();
        synchronized (actionCache) {
            int iLength = actionCache.size();
            if (iLength <= 0) {
                return actionArray;
            }

            // Example: 120 entries and maxSize 20 give start 100, returning entries 100 to 119;
            // with 5 entries start is 0.
            int start = Math.max(iLength - maxSize, 0);
            for (int i = start; i < iLength; i++) {
                try {
                    // Each stored string must parse as a JSON array; one that fails is skipped, so
                    // the result can be shorter than maxSize.
                    actionArray.put(new JSONArray(actionCache.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return actionArray;
    }

    public String getLastActionId() {
        return lastActionId;
    }

    public int getStartupState() {
        return WsCub.STARTUP_STATE.get();
    }
}
