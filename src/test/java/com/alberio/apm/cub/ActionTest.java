/*
 * Drives seven kinds of handler on ActionActivity, sends one instrumented HTTP request, then stops
 * APM and reads the CUB uploads. The last action's id is awaited first, because the HTTP record
 * and the help action are both checked against it. assertAction matches each uploaded action array
 * by its id, function and text fields, then checks component, type, cost and id length; find walks
 * the cache directory for the HTTP record files.
 */
package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.alberio.apm.core.WsCub;
import com.alberio.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's click handlers with the WsActionMonitor hooks -> ActionData -> "apm-cub" upload; the action id in the HTTP records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class ActionTest {

    @Test
    public void handlersGiveActionsWithComponentIdTextAndCostAndTheIdReachesHttpRecords() throws Exception {
        CubHost.start(CubHost.CONFIG);
        ActionActivity page = Robolectric.buildActivity(ActionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        page.pay.performClick();
        page.pay.performLongClick();
        page.list.performItemClick(page.list.getChildAt(1), 1, page.list.getItemIdAtPosition(1));
        // The looper is idled after show and again after the click, so work either one posts runs
        // before the next step.
        page.dialog.show();
        ShadowLooper.idleMainLooper();
        page.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        page.popup.getMenu().performIdentifierAction(android.R.id.edit, 0);
        page.agree.performClick();
        // onHelp is called directly rather than through a click, so its action is the last one and
        // its id can be compared with the HTTP record.
        String before = WsCub.getInstance().getLastActionId();
        page.onHelp(page.help);
        String lastId = before;
        // Polls every 20 ms, at most 100 times; lastId stays equal to before if no new action
        // appears.
        for (int i = 0; i < 100 && lastId.equals(before); i++) {
            Thread.sleep(20);
            lastId = WsCub.getInstance().getLastActionId();
        }

        // A request made after the last action carries that action's id in its record.
        String url = ExampleApp.stubs.url("/n9/after-help");
        // Opened through the instrumentation wrapper so the request is recorded; getResponseCode
        // forces it to be sent.
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        conn.getResponseCode();
        conn.disconnect();
        String record = awaitHttpRecord(url, 10);
        assertNotNull("no HTTP record for " + url, record);
        assertTrue(record + " lacks action id " + lastId, record.contains(lastId));

        // The app stops APM: the pending actions are flushed to the "apm-cub" upload.
        ApmHost.apm.stop();
        // Waiting for an upload that holds lastId ensures the flush with the help action has
        // landed, not an earlier one.
        String cub = CubHost.awaitUploaded("CUB", lastId, 30);
        List<JSONArray> actions = new ArrayList<>();
        // awaitUploaded joins every CUB upload with a newline, so each piece is parsed as one
        // upload's JSON object.
        for (String upload : cub.split("\n")) {
            JSONArray a = new JSONObject(upload).getJSONArray("actions");
            for (int i = 0; i < a.length(); i++) {
                actions.add(a.getJSONArray(i));
            }
        }
        String activity = ActionActivity.class.getName();
        assertAction(actions, activity, "button1", "onClick", "Pay", "android.widget.Button");
        assertAction(actions, activity, "button1", "onLongClick", "Pay", "android.widget.Button");
        assertAction(actions, activity, "text1", "onItemClick", "Beta", "android.widget.TextView");
        assertAction(actions, activity, "button1", "onClick", "OK", "android.app.AlertDialog");
        assertAction(actions, activity, "edit", "onMenuItemClick", "Edit", "com.android.internal.view.menu.MenuItemImpl");
        assertAction(actions, activity, "checkbox", "onCheckedChanged", "Agree", "android.widget.CheckBox");
        JSONArray help = assertAction(actions, activity, "summary", "onClick", "Help", "android.widget.TextView");
        assertEquals(lastId, help.getString(7));
        // Seven handlers were driven, so any duplicate or extra action across the uploads fails
        // here.
        assertEquals(actions.toString(), 7, actions.size());
    }

    /** Finds the action [component, id, func, text, type, time, cost, actionId, timestamp] and checks its component and cost. */
    private static JSONArray assertAction(List<JSONArray> actions, String activity, String id, String func, String text, String type) throws Exception {
        for (JSONArray a : actions) {
            // Only fields 1 to 3 select the action; the first match wins and later equal ones are
            // not checked.
            if (a.getString(1).equals(id) && a.getString(2).equals(func) && a.getString(3).equals(text)) {
                assertTrue(a.toString(), a.getString(0).startsWith(activity));
                assertEquals(a.toString(), type, a.getString(4));
                // Cost (field 6) must be at least the time the handler works; the id (field 7)
                // must be 36 characters long.
                assertTrue(a.toString(), a.getLong(6) >= ActionActivity.HANDLER_MS);
                assertTrue(a.toString(), a.getString(7).length() == 36);
                return a;
            }
        }
        throw new AssertionError("no action " + func + " " + id + " " + text + " in " + actions);
    }

    private static String awaitHttpRecord(String url, int seconds) throws Exception {
        // The deadline is computed in long, so a large seconds value cannot overflow int
        // arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The URL is wrapped in quotes so a longer URL sharing the prefix, such as
            // ".../after-help2", does not match ".../after-help". null after the deadline lets the
            // caller's assertNotNull name the URL.
            String line = find(ApmHost.app.getCacheDir(), "\"" + url + "\"");
            if (line != null) {
                return line;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The HTTP record line with the text, in the record files (.../HTTP/*_HTTP.log) under dir. */
    private static String find(File dir, String text) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which is treated as empty;
        // the search is depth-first and stops at the first matching line.
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                String line = find(f, text);
                if (line != null) {
                    return line;
                }
            } else if (f.getName().endsWith("_HTTP.log")) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
        }
        return null;
    }
}
