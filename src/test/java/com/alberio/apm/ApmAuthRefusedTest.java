package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The start: the licence stand-in refuses the app key, so the start ends in EVENT_AUTH 2001. */
@RunWith(RobolectricTestRunner.class)
public class ApmAuthRefusedTest {

    @Test
    public void withoutTheLicenceTheStartEndsInAuthError() throws Exception {
        ApmHost.prepare(null);
        WsApm apm = WsApm.create(ApmHost.app, "app-key", "app-secret", new ApmOption());
        ApmHost.apm = apm;
        apm.setEventListener(ApmHost.listener).start();
        Map<String, Object> end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_AUTH, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_AUTH_ERROR, end.get("errorCode"));
        assertFalse(apm.isStarted());

        // a second start asks again (MUF reauth) and is refused again
        apm.start();
        end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_AUTH, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_AUTH_ERROR, end.get("errorCode"));
        assertFalse(apm.isStarted());
    }
}
