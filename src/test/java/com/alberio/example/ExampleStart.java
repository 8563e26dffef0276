/*
 * Boots the example app under Robolectric, starts the SDK through it, waits up to 30 seconds for
 * the first event the listener queues, and passes only if that event's text contains
 * errorCode=2001.
 */
package com.alberio.example;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** The start: Robolectric hosts the example app, which starts the SDK and prints its events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        app.startApm();
        String event = ExampleApp.events.poll(30, TimeUnit.SECONDS);
        System.out.println("[example] first event: " + event);
        // The stub servers are stopped before the assertion, so a failing assertion still leaves
        // them shut down.
        ExampleApp.stubs.stop();
        assertTrue(String.valueOf(event), event != null && event.contains("errorCode=2001"));
    }
}
