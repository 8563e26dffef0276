package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;

import com.alberio.apm.core.WsCub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * A page destroyed while the app is in background: the next page is a hot start whose previous
 * page is "@background", recorded once (its start is not taken for a return of the old page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class PageRulesTest {

    @Test
    public void pageAfterADestroyInBackgroundIsRecordedOnceAsHotStart() throws Exception {
        ActivityController<CubActivity> first = Robolectric.buildActivity(CubActivity.class).setup();
        first.pause().stop().destroy();
        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(RuntimeEnvironment.getApplication(), recorder);
        recorder.seen.clear();

        Robolectric.buildActivity(CubActivity.Second.class).setup();
        String name = "page [\"" + CubActivity.Second.class.getName();
        String page = recorder.await(name, 5);
        assertEquals(page, "@background", new JSONArray(page.substring("page ".length())).getString(2));
        String startup = recorder.await("startup ", 5);
        assertEquals(startup, "2", startup.split("\t")[1]);
        Thread.sleep(200);
        int pages = 0;
        for (String seen : recorder.seen) {
            pages += seen.startsWith(name) ? 1 : 0;
        }
        assertEquals(recorder.seen.toString(), 1, pages);
    }
}
