package com.alberio.example;

import com.alberio.apm.core.WsApm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The build plugin's part: it rewrites WsApm.isInstrumented() to return true in an app it has processed. */
@Implements(WsApm.class)
public class ShadowWsApm {

    @Implementation
    protected boolean isInstrumented() {
        return true;
    }
}
