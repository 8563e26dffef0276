/*
 * Adds up how long one fragment spends inside its timed lifecycle callbacks and reports the total
 * once as a PageData. Each markDisplayStart/markDisplayEnd pair adds one interval, and the
 * constructor opens the first interval itself. finish copies the sum into timeCost, passes the
 * record to Collector.addPage and zeroes the counters.
 */
package com.alberio.apm.core.trace;

import android.app.Activity;
import android.text.TextUtils;

import com.alberio.apm.core.PageData;
import com.alberio.apm.core.crypto.ViewInspector;

final class FragmentTimer {
    private static final String TAG = "FragmentPageData";
    final PageData pageData;
    final String component;
    final String fragmentName;
    private long displayTime = 0L;
    private long displayStart = 0L;

    FragmentTimer(String fragmentName, String component, Activity activity, String activityName) {
        this.component = component;
        this.fragmentName = fragmentName;

        displayTime = 0L;
        displayStart = System.currentTimeMillis();

        pageData = new PageData(fragmentName, component, activityName, displayStart, displayTime);

        String title = ViewInspector.getActivityTitle(activity);
        if (!TextUtils.isEmpty(title)) {
            pageData.activity = component + "#" + title;
            pageData.subComponent = fragmentName + "#" + title;
        }
    }

    private void updateSubComponent(Activity activity) {
        String title = ViewInspector.getActivityTitle(activity);
        if (!TextUtils.isEmpty(title)) {
            pageData.activity = component + "#" + title;
            pageData.subComponent = fragmentName + "#" + title;
        }
    }

    final void markDisplayStart() {
        Logger.verboseTagged(TAG, "updateStartDisplayConsuming");
        displayStart = System.currentTimeMillis();
    }

    final void markDisplayEnd() {
        long now = System.currentTimeMillis();
        long thisTimeConsume = now - displayStart;
        // Example: intervals of 30, 50, 10 and 5 ms for create, createView, start and resume give
        // a displayTime of 95.
        displayTime += thisTimeConsume;
        Logger.verboseTagged(TAG, "updateEndDisplayConsuming " + thisTimeConsume);
    }

    final void finish() {
        pageData.timeCost = displayTime;

        // The same pageData object is handed over without copying; timeCost is only written here,
        // in finish.
        Collector.getInstance().addPage(pageData);

        displayStart = 0L;
        displayTime = 0L;
    }
}
