/*
 * Starts APM with the cub switch on, then opens two pages hosting the same fragment class: one is
 * set up fully, so its fragment resumes; the other is created and destroyed at once, so its
 * fragment's view goes without a resume. After APM is stopped, the CUB uploads are read and the
 * fragment rows are checked to be exactly those two, in that order, with names built from the
 * fragment and host classes and the host title.
 */
package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alberio.apm.ApmHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The WsFragmentMonitor hooks -> fragment PageData in the "apm-cub" upload, on resume and on a destroy-view before it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class FragmentTest {

    @Test
    public void shownAndLeftFragmentsArePages() throws Exception {
        CubHost.start(CubHost.CONFIG);
        Activity shown = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The user opens the page and leaves it before it is shown: its fragment's view is destroyed unresumed.
        Activity left = Robolectric.buildActivity(FragmentActivity.Left.class).create().destroy().get();

        // The wait below allows 30 seconds, less than the 60 seconds CubFlushTest measures between
        // flushes.
        ApmHost.apm.stop();
        String fragment = FragmentActivity.Shown.class.getName();
        List<JSONArray> pages = new ArrayList<>();
        // Both hosts use the same fragment class, so only the left host's title tells its row
        // apart; each line of the joined result is one upload's JSON.
        for (String upload : CubHost.awaitUploaded("CUB", "\"" + fragment + "#" + left.getTitle(), 30).split("\n")) {
            JSONArray p = new JSONObject(upload).getJSONArray("pages");
            for (int i = 0; i < p.length(); i++) {
                // Rows for the host activities share the array and are skipped; only subComponent
                // values starting with the fragment class are kept.
                if (p.getJSONArray(i).getString(0).startsWith(fragment)) {
                    pages.add(p.getJSONArray(i));
                }
            }
        }
        // [subComponent, activity, preActivity, time, timeCost, perStayTime, timestamp]
        assertEquals(pages.toString(), 2, pages.size());
        assertFragmentPage(pages.get(0), fragment, shown);
        assertFragmentPage(pages.get(1), fragment, left);
    }

    private static void assertFragmentPage(JSONArray page, String fragment, Activity host) throws Exception {
        String hostName = host.getClass().getName();
        // Example: subComponent is fragment class + "#" + host title, activity is host class + "#"
        // + title, preActivity is the bare host class.
        assertEquals(page.toString(), fragment + "#" + host.getTitle(), page.getString(0));
        assertEquals(page.toString(), hostName + "#" + host.getTitle(), page.getString(1));
        assertEquals(page.toString(), hostName, page.getString(2));
        assertTrue(page.toString(), page.getLong(4) >= FragmentActivity.Shown.VIEW_MS);
    }
}
