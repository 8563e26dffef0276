package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The WsAppMonitor Application and Activity hooks -> a cold StartupData ("apm-startup"),
 * PageData with previous page and times ("apm-cub"), and a hot start on the return from background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class PageStartupTest {

    @Test
    public void coldStartPagesBackgroundAndHotStartAreUploaded() throws Exception {
        CubHost.start(CubHost.CONFIG);
        ActivityController<CubActivity> first = Robolectric.buildActivity(CubActivity.class).setup();
        Thread.sleep(300);
        first.pause();
        ActivityController<CubActivity.Second> second = Robolectric.buildActivity(CubActivity.Second.class).setup();
        first.stop();
        // The user leaves the app, then comes back to the second page.
        second.pause().stop();
        Thread.sleep(200);
        second.restart().start().resume();

        // Both reports leave with the 60-second flushes after the start.
        String[] f = startup("0");
        String cold = String.join("\t", f);
        long init = Long.parseLong(f[3]), create = Long.parseLong(f[4]), load = Long.parseLong(f[5]);
        assertTrue(cold, init >= 0 && create >= 0 && load >= 0);
        assertEquals(cold, init + create + load, Long.parseLong(f[6]));
        String[] hot = startup("2");
        assertEquals("0\t0\t0", hot[3] + "\t" + hot[4] + "\t" + hot[5]);
        assertTrue(Long.parseLong(hot[6]) >= 0);

        String firstName = name(first.get()), secondName = name(second.get());
        List<JSONArray> pages = pages(CubHost.awaitUploaded("CUB", "\"@background\",", 90));
        // [subComponent, activity, preActivity, time, timeCost, perStayTime, timestamp]
        assertEquals(pages.toString(), 4, pages.size());
        assertPage(pages.get(0), firstName, "@appstart");
        assertPage(pages.get(1), secondName, firstName);
        assertTrue(pages.toString(), pages.get(1).getLong(5) >= 300);
        assertPage(pages.get(2), "@background", secondName);
        assertTrue(pages.toString(), pages.get(2).getLong(5) >= 0);
        assertPage(pages.get(3), secondName, "@background");
        assertTrue(pages.toString(), pages.get(3).getLong(5) >= 200);
        for (JSONArray page : pages) {
            assertTrue(page.toString(), page.getLong(4) >= 0 && page.getLong(6) > 0);
        }
    }

    /** A page's name as recorded: its class, then "#" and its title. */
    private static String name(Activity activity) {
        return activity.getClass().getName() + "#" + activity.getTitle();
    }

    /** The fields of the uploaded startup record whose type (field 1) is given, waited for as uploads arrive. */
    private static String[] startup(String type) throws Exception {
        for (int i = 0; i < 450; i++) {
            for (String line : CubHost.awaitUploaded("STARTUP", "\t" + type + "\t", 90).split("\n")) {
                String[] f = line.split("\t");
                if (f.length > 6 && f[1].equals(type)) {
                    return f;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no startup record of type " + type);
    }

    private static List<JSONArray> pages(String uploads) throws Exception {
        List<JSONArray> pages = new ArrayList<>();
        for (String upload : uploads.split("\n")) {
            JSONArray p = new JSONObject(upload).getJSONArray("pages");
            for (int i = 0; i < p.length(); i++) {
                pages.add(p.getJSONArray(i));
            }
        }
        return pages;
    }

    private static void assertPage(JSONArray page, String activity, String previous) throws Exception {
        assertEquals(page.toString(), activity, page.getString(1));
        assertEquals(page.toString(), previous, page.getString(2));
    }
}
