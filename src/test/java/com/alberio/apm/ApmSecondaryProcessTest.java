/*
 * Makes Robolectric list the current pid under the package name plus ":push", so the SDK sees
 * itself outside the main process. It then checks that the start ends in EVENT_APPLY_CONFIG with
 * CODE_APPLY_CFG_FAIL and leaves APM not started.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** Without supportMultiProcess, a start in a process other than the app's main one ends in 3002. */
@RunWith(RobolectricTestRunner.class)
public class ApmSecondaryProcessTest {

    @Test
    public void aStartOutsideTheMainProcessIsIgnored() throws Exception {
        ApmHost.prepare(null);
        ActivityManager am = (ActivityManager) ApmHost.app.getSystemService(Context.ACTIVITY_SERVICE);
        // This single entry is the only process listed, so a lookup of the own pid finds the
        // ":push" name.
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                ApmHost.app.getPackageName() + ":push", Process.myPid(), null)));

        Map<String, Object> end = ApmHost.start();
        // ApmHost.start returns this event because awaitEvent stops at any nonzero errorCode.
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_APPLY_CONFIG, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_APPLY_CFG_FAIL, end.get("errorCode"));
        assertFalse(ApmHost.apm.isStarted());
    }
}
