/*
 * Accumulates page and action entries as JSON-array text and serialises them into one CUB report
 * object. Each stored string is parsed back into a JSONArray in toReportString, so the lists must
 * hold only valid JSON array text. Events sit in their own list but are not part of the output.
 */
package com.alberio.apm.core.report.data;

import com.alberio.apm.core.ActionData;
import com.alberio.apm.core.PageData;
import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * @exclude
 */
public final class CubReportData implements ReportData {
    public static final class Record {
        long timestamp;
        String name;
        String value;

        private Record(final long timestamp, final String name, final String value) {
            this.timestamp = timestamp;
            this.name = name;
            this.value = value;
        }

        @Override
        public final String toString() {
            // Renders as three-element array text, so timestamp 5, name "a" and value "b" give
            // [5,"a","b"].
            return "[" + this.timestamp + ",\"" + this.name + "\",\"" + this.value + "\"]";
        }
    }


    private void addAction(final ActionData a) {
        actions.add(a.toString());
    }

    private void addPage(final PageData p) {
        pages.add(p.toString());
    }

    private void addEvent(final Record e) {
        this.events.add(e.toString());
    }

    /**
     * Events are not considered, so an object holding only events counts as empty.
     */
    private boolean isEmpty() {
        return actions.isEmpty() && pages.isEmpty();
    }

    @Override
    public final String toReportString() {
        final JSONStringer stringer = new JSONStringer();

        // Output has the form {"pages":[[...],...],"actions":[[...],...]}. A single unparsable
        // entry aborts the whole build, and the method then returns an empty string.
        try {
            stringer.object();

            stringer.key("pages");
            stringer.array();
            for (final String s : pages) {
                stringer.value(new JSONArray(s));
            }
            stringer.endArray();

            stringer.key("actions");
            stringer.array();
            for (final String s : actions) {
                stringer.value(new JSONArray(s));
            }
            stringer.endArray();

            stringer.endObject();
            return stringer.toString();
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
        return "";
    }

    @Override
    public final MufKitReporter.ReportType getReportType() {
        return MufKitReporter.ReportType.CUB;
    }

    public final List<String> actions = new LinkedList<>();
    public final List<String> pages = new LinkedList<>();

    private final List<String> events = new LinkedList<>();
}
