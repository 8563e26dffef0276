package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.alberio.apm.core.WsCub;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * An action on an object without a view (a menu item) takes the view under the last touch, which
 * the wrapped window callback samples. (One test in this class: the collector wraps the windows of
 * activities of the Application it started with.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class ActionTouchTest {

    private ActionActivity page;

    @Before
    public void open() {
        page = Robolectric.buildActivity(ActionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anActionWithoutAViewTakesTheViewUnderTheLastTouch() throws Exception {
        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(RuntimeEnvironment.getApplication(), recorder);
        int[] at = new int[2];
        page.pay.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The finger lifts over the Pay button (the wrapped window callback samples it), then the menu item is picked.
        page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                at[0] + page.pay.getWidth() / 2f, at[1] + page.pay.getHeight() / 2f, 0));
        page.popup.getMenu().performIdentifierAction(android.R.id.edit, 0);

        JSONArray action = new JSONArray(recorder.await("\"onMenuItemClick\"", 5).substring("action ".length()));
        assertTrue(action.toString(), action.getString(0).contains("/Button[0]#"));
        assertEquals("edit", action.getString(1));
        assertEquals("Edit", action.getString(3));
    }
}
