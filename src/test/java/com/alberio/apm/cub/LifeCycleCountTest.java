package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alberio.apm.agent.impl.instrumentation.cub.WsAppMonitor;
import com.alberio.apm.core.WsCub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * LifeCycleCount: when an instrumented override calls an instrumented super method, only the
 * outermost Begin/End pair reaches the tracker, so a page is recorded once and timed from the
 * outer call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class LifeCycleCountTest {

    @Test
    public void nestedSuperCallsGiveOnePageTimedFromTheOuterCall() throws Exception {
        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(org.robolectric.RuntimeEnvironment.getApplication(), recorder);
        Robolectric.buildActivity(Nested.class).setup();

        String line = recorder.await("page [\"" + Nested.class.getName(), 5);
        Thread.sleep(200);
        int pages = 0;
        for (String seen : recorder.seen) {
            pages += seen.startsWith("page ") ? 1 : 0;
        }
        assertEquals(recorder.seen.toString(), 1, pages);
        JSONArray page = new JSONArray(line.substring("page ".length()));
        assertEquals("@appstart", page.getString(2));
        assertTrue(line, page.getLong(4) >= 2 * ActionActivity.HANDLER_MS);
        recorder.await("startup ", 5);
    }

    /** A subclass whose own overrides are instrumented too, doing work before calling super. */
    public static class Nested extends CubActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            WsAppMonitor.activityOnCreateBegin(this, getClass().getName(), savedInstanceState);
            ActionActivity.work();
            super.onCreate(savedInstanceState);
            WsAppMonitor.activityOnCreateEnd(this);
        }

        @Override
        protected void onResume() {
            WsAppMonitor.activityOnResumeBegin(this, getClass().getName());
            ActionActivity.work();
            super.onResume();
            WsAppMonitor.activityOnResumeEnd(this);
        }
    }
}
