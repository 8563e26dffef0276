/*
 * Holds one web page load's measurements and turns them into a single tab-separated report line of
 * type WEBVIEW. The constructor records the URL and the current time. timingJson, status,
 * resources and source are public and can be written directly; their setters are private.
 * toReportString first derives load, paint, DNS, connect, TLS, request, response and DOM durations
 * from the navigation-timing JSON into the instance fields, then writes them in fixed column
 * order, so each call changes the object's state. parseTimings performs the same derivation
 * without building a line.
 */
package com.alberio.apm.core.webtiming;

import android.text.TextUtils;

import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;

import java.util.LinkedList;

import org.json.JSONObject;

public final class WebPageCollectData implements ReportData {
    /**
     * Raw navigation-timing JSON. When it is non-empty, toReportString derives every duration
     * field from it and replaces startTime with navigationStart.
     */
    public String timingJson;
    private final int unset = -1;
    /**
     * Wall-clock millis at construction until a parsed navigationStart replaces it. Every other
     * numeric field uses -1 to mean not measured.
     */
    private long startTime = -1;
    public String url = "";
    public int status = -1;
    private long loadTime = -1;
    private long firstPaint = -1;
    private long domInteractiveTime = -1;
    private long firstScreen = -1;
    private long
            preRequestTime = -1, dnsTime = -1, requestTime = -1, responseTime = -1, connectTime = -1, sslTime = -1, fetchTime = -1,
            domProcessTime = -1, domLoadTime = -1;
    /**
     * Joined with semicolons into one quoted report column.
     */
    public LinkedList<String> resources = new LinkedList<String>();
    public String source = "";

    public WebPageCollectData(String url) {
        startTime = System.currentTimeMillis();
        this.url = url;
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void setTimingJson(String timingJson) {
        this.timingJson = timingJson;
    }

    private void setStatus(int status) {
        this.status = status;
    }

    /**
     * A null resource is ignored, so the joined column never contains the text null.
     */
    private void addResource(String resource) {
        if (resource == null) {
            return;
        }
        this.resources.add(resource);
    }

    private void setSource(String source) {
        this.source = source;
    }

    /**
     * Negative spans become -1: e.g. start 1200 with end 0, as for an event not yet reached, gives
     * -1 instead of -1200.
     */
    private static long safeDuration(long startTime, long endTime) {
        long duration = (endTime - startTime);
        if (duration < 0) {
            return -1;
        }
        return duration;
    }

    @Override
    public final String toReportString() {
        WebPageCollectData pageData = this;
        // With empty timing, the report keeps the constructor's startTime and every duration at
        // -1. Malformed JSON has the same result, because the JSONObject constructor throws before
        // any field changes.
        if (!TextUtils.isEmpty(pageData.timingJson)) {
            try {
                JSONObject timing = new JSONObject(pageData.timingJson);
                // optLong yields 0 for a missing key, so an absent mark counts as 0, and spans
                // ending at it become -1 through safeDuration.
                long navigationStart = timing.optLong("navigationStart");
                long domainLookupStart = timing.optLong("domainLookupStart");
                long domainLookupEnd = timing.optLong("domainLookupEnd");
                long connectStart = timing.optLong("connectStart");
                long connectEnd = timing.optLong("connectEnd");
                long secureConnectionStart = timing.optLong("secureConnectionStart");
                long requestStart = timing.optLong("requestStart");
                long responseStart = timing.optLong("responseStart");
                long responseEnd = timing.optLong("responseEnd");
                long domInteractive = timing.optLong("domInteractive");
                long domContentLoadedEventEnd = timing.optLong("domContentLoadedEventEnd");
                long loadEventEnd = timing.optLong("loadEventEnd");
                pageData.startTime = navigationStart;
                // The strict comparison sends loadEventEnd of 0, as before the load event ends, to
                // -1. It also reports equal values as -1 instead of 0.
                pageData.loadTime = (loadEventEnd > navigationStart) ? safeDuration(navigationStart, loadEventEnd) : -1;
                pageData.firstPaint = timing.optLong("firstPaint", -1);
                pageData.domInteractiveTime = safeDuration(navigationStart, domInteractive);
                pageData.firstScreen = timing.optLong("firstScreen", -1);
                // Time before the request not spent on DNS or connecting. E.g. navigationStart
                // 1000, DNS 1010 to 1030, connect 1030 to 1080 and requestStart 1085 give 85 - 20
                // - 50 = 15. Negative results are clamped to -1.
                pageData.preRequestTime = (requestStart - navigationStart) - (domainLookupEnd - domainLookupStart) - (connectEnd - connectStart);
                if (pageData.preRequestTime < 0) {
                    pageData.preRequestTime = -1;
                }
                // A secureConnectionStart of 0 is treated as no TLS: the whole connect span is
                // connectTime and sslTime is 0. Otherwise the span is split, e.g. connect 1030 to
                // 1080 with TLS from 1050 gives connectTime 20 and sslTime 30.
                if (secureConnectionStart == 0) {
                    pageData.connectTime = safeDuration(connectStart, connectEnd);
                    pageData.sslTime = 0;
                } else {
                    pageData.connectTime = safeDuration(connectStart, secureConnectionStart);
                    pageData.sslTime = safeDuration(secureConnectionStart, connectEnd);
                }
                pageData.dnsTime = safeDuration(domainLookupStart, domainLookupEnd);
                pageData.requestTime = safeDuration(requestStart, responseStart);
                pageData.responseTime = safeDuration(responseStart, responseEnd);
                // Fetch runs from DNS start to the last response byte, e.g. 1010 to 1200 gives
                // 190.
                pageData.fetchTime = safeDuration(domainLookupStart, responseEnd);
                pageData.domProcessTime = safeDuration(responseEnd, domContentLoadedEventEnd);
                pageData.domLoadTime = safeDuration(domContentLoadedEventEnd, loadEventEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();
        // Eighteen tab-separated columns in fixed order: startTime, quoted url, status, the
        // thirteen timing values from loadTime to domLoadTime, quoted resources and quoted source.
        // The url and source are written as-is inside the quotes.
        sb.append(pageData.startTime).append("\t").append("\"").append(pageData.url).append("\"")
                .append("\t").append(pageData.status).append("\t").append(pageData.loadTime).append("\t")
                .append(pageData.firstPaint).append("\t").append(pageData.domInteractiveTime).append("\t")
                .append(pageData.firstScreen).append("\t").append(pageData.preRequestTime).append("\t")
                .append(pageData.dnsTime).append("\t").append(pageData.requestTime).append("\t")
                .append(pageData.responseTime).append("\t").append(pageData.connectTime).append("\t")
                .append(pageData.sslTime).append("\t").append(pageData.fetchTime).append("\t")
                .append(pageData.domProcessTime).append("\t").append(pageData.domLoadTime)
                .append("\t").append("\"");
        // Despite its name, the flag turns true once an entry has been written, so a semicolon
        // goes before every entry but the first. An empty list yields an empty quoted column.
        boolean first = false;
        for (String s : pageData.resources) {
            if (first) {
                sb.append(";");
            } else {
                first = true;
            }
            sb.append(s);
        }
        sb.append("\"");
        sb.append("\t").append("\"").append(pageData.source).append("\"");
        return sb.toString();
    }

    @Override
    public final MufKitReporter.ReportType getReportType() {
        return MufKitReporter.ReportType.WEBVIEW;
    }

    /**
     * Same derivation as toReportString, writing the fields without producing a report line. An
     * empty timingJson leaves every field as it was.
     */
    private void parseTimings() {
        if (TextUtils.isEmpty(this.timingJson)) {
            return;
        }

        try {
            JSONObject timing = new JSONObject(this.timingJson);
            long navigationStart = timing.optLong("navigationStart");
            long domainLookupStart = timing.optLong("domainLookupStart");
            long domainLookupEnd = timing.optLong("domainLookupEnd");
            long connectStart = timing.optLong("connectStart");
            long connectEnd = timing.optLong("connectEnd");
            long secureConnectionStart = timing.optLong("secureConnectionStart");
            long requestStart = timing.optLong("requestStart");
            long responseStart = timing.optLong("responseStart");
            long responseEnd = timing.optLong("responseEnd");
            long domInteractive = timing.optLong("domInteractive");
            long domContentLoadedEventEnd = timing.optLong("domContentLoadedEventEnd");
            long loadEventEnd = timing.optLong("loadEventEnd");

            this.startTime = navigationStart;
            this.loadTime = (loadEventEnd > navigationStart) ? safeDuration(navigationStart, loadEventEnd) : -1;
            this.firstPaint = timing.optLong("firstPaint", -1);
            this.domInteractiveTime = safeDuration(navigationStart, domInteractive);
            this.firstScreen = timing.optLong("firstScreen", -1);

            this.preRequestTime = (requestStart - navigationStart) - (domainLookupEnd - domainLookupStart) - (connectEnd - connectStart);
            if (this.preRequestTime < 0) {
                this.preRequestTime = -1;
            }

            if (secureConnectionStart == 0) {
                this.connectTime = safeDuration(connectStart, connectEnd);
                this.sslTime = 0;
            } else {
                this.connectTime = safeDuration(connectStart, secureConnectionStart);
                this.sslTime = safeDuration(secureConnectionStart, connectEnd);
            }

            this.dnsTime = safeDuration(domainLookupStart, domainLookupEnd);
            this.requestTime = safeDuration(requestStart, responseStart);
            this.responseTime = safeDuration(responseStart, responseEnd);
            this.fetchTime = safeDuration(domainLookupStart, responseEnd);
            this.domProcessTime = safeDuration(responseEnd, domContentLoadedEventEnd);
            this.domLoadTime = safeDuration(domContentLoadedEventEnd, loadEventEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
