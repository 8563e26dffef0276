/*
 * Holds one DNS lookup result and renders it as a single tab-separated line under the DNS report
 * type. The timestamp is fixed at construction. Every getter and setter is private, so callers
 * fill host, aRecord and aaaaRecords through the public fields before toReportString is called.
 */
package com.alberio.apm.core.report.dns;

import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;

import java.util.List;
import java.util.Locale;

public final class DnsRecord implements ReportData {

    private long timestamp = -1L;
    public String host = "";
    public List<String> aRecord;

    private String cname = "";

    public List<String> aaaaRecords;

    public DnsRecord() {
        this.timestamp = System.currentTimeMillis();
    }

    private long getTimestamp() {
        return this.timestamp;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private String getHost() {
        return this.host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    private List<String> getARecords() {
        return this.aRecord;
    }

    private void setARecords(List<String> aRecords) {
        this.aRecord = aRecords;
    }

    private String getCname() {
        return this.cname;
    }

    private void setCname(String cname) {
        this.cname = cname;
    }

    private List<String> getAaaaRecords() {
        return this.aaaaRecords;
    }

    private void setAaaaRecords(List<String> aaaaRecords) {
        this.aaaaRecords = aaaaRecords;
    }

    @Override
    public final String toReportString() {
        StringBuilder builder = new StringBuilder();
        // Milliseconds become seconds with three decimals, and Locale.US keeps '.' as the
        // separator on any device locale, so 1234567 prints as 1234.567.
        builder.append(String.format(Locale.US, "%.3f", ((double) this.timestamp) / 1000.0d))
                .append("\t").append("\"").append(this.host).append("\"");
        builder.append("\t").append("\"");
        // Null or empty gives an empty quoted column. Otherwise every entry but the last gets a
        // trailing ';' and the last is added bare, so [a, b, c] prints a;b;c and [a] prints a.
        if (this.aRecord != null && this.aRecord.size() > 0) {
            if (this.aRecord.size() > 1) {
                for (int i = 0; i < this.aRecord.size() - 1; i++) {
                    builder.append(this.aRecord.get(i)).append(";");
                }
            }
            builder.append(this.aRecord.get(this.aRecord.size() - 1));
        }
        builder.append("\"");
        builder.append("\t").append("\"");
        // The cname column stays empty when host is null or equals cname ignoring case, so an
        // empty host with the default empty cname also prints nothing.
        if (this.host != null && !this.host.equalsIgnoreCase(this.cname)) {
            builder.append(this.cname);
        }
        builder.append("\"");
        builder.append("\t").append("\"");
        // AAAA entries are joined exactly like the A list.
        if (this.aaaaRecords != null && this.aaaaRecords.size() > 0) {
            if (this.aaaaRecords.size() > 1) {
                for (int i = 0; i < this.aaaaRecords.size() - 1; i++) {
                    builder.append(this.aaaaRecords.get(i)).append(";");
                }
            }
            builder.append(this.aaaaRecords.get(this.aaaaRecords.size() - 1));
        }
        builder.append("\"");
        return builder.toString();
    }

    @Override
    public final MufKitReporter.ReportType getReportType() {
        return MufKitReporter.ReportType.DNS;
    }
}
