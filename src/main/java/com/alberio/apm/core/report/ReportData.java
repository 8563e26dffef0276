/*
 * Contract for a payload that renders itself as report text and names its ReportType.
 */
package com.alberio.apm.core.report;

/**
 * @exclude
 */
public interface ReportData {
    int NONE = 0;
    int INVALID = -1;

    String toReportString();

    MufKitReporter.ReportType getReportType();
}
