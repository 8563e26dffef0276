/*
 * Snapshots device state at construction and pairs it with a StartupData record to form one
 * tab-separated STARTUP report line. Per-instance fields start at "-1" or -1 and are replaced by
 * readings. ABI, root status and CPU-usage availability are static, so they are computed once and
 * shared by later instances.
 */
package com.alberio.apm.core.report.data;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.StartupData;
import com.alberio.apm.core.crypto.CpuMemoryUsage;
import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;
import com.alberio.muf.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * @exclude
 */
public final class StartupReportData implements ReportData {
    public StartupReportData(final StartupData start, final Context context) {
        // Formats up to two decimals with no grouping and a '.' separator, so 45.6 prints as
        // "45.6" and 50.0 as "50".
        DecimalFormat df = new DecimalFormat("###########.##", new DecimalFormatSymbols(Locale.US));
        startupData = start;

        // Once a reading formats as "-1", CPU sampling stops for the rest of the process, and
        // later instances keep the default "-1".
        if (cpuUsageAvailable) {
            cpuUsage = df.format(CpuMemoryUsage.getCpuUsage(null));
            if (cpuUsage.contentEquals("-1")) {
                cpuUsageAvailable = false;
            }
        }
        memoryUsage = df.format(CpuMemoryUsage.getMemoryUsage(context));
        sdFreeSize = df.format(Utils.getSDFreeSize());
        // The level is scaled by 100 as a float, so 0.5 becomes "50".
        batteryLevel = df.format(Utils.getBatteryLevel(context).floatValue() * 100.0F);
        orientation = Utils.getOrientation(context);
        // 这个值有可能为 ""
        if (TextUtils.isEmpty(abi)) {
            abi = Utils.getAbi();
        }
        if (rootFlag == -1) {
            rootFlag = Utils.checkIsRoot() ? 1 : 0;
        }
        networkName = Utils.getCurNetworkName(context);
    }

    @Override
    public final String toReportString() {
        // Fields follow a fixed order: startup data, CPU, memory, SD free size, battery,
        // orientation and root flag, then ABI and network name in double quotes.
        return startupData.toString() + "\t" +
                cpuUsage + "\t" +
                memoryUsage + "\t" +
                sdFreeSize + "\t" +
                batteryLevel + "\t" +
                orientation + "\t" +
                rootFlag + "\t\"" +
                abi + "\"\t\"" +
                networkName + "\"";
    }

    @Override
    public final MufKitReporter.ReportType getReportType() {
        return MufKitReporter.ReportType.STARTUP;
    }

    private final StartupData startupData;

    private String cpuUsage = "-1";
    private String memoryUsage = "-1";
    private String sdFreeSize = "-1";
    private String batteryLevel = "-1";
    private int orientation = -1;
    private static int rootFlag = -1;
    private static String abi = "";
    private static boolean cpuUsageAvailable = true;
    private String networkName = "unknown";
}
