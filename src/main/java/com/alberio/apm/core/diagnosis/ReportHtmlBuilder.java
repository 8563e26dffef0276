/*
 * Produces the HTML pages of the network diagnosis screen from asset templates.
 * getNetworkDetectionHtml returns one asset as read; getReportDetailHtml loads the report template
 * into the html field, and each fill step then reads and rewrites that field, replacing ${...}
 * placeholders with device and app details, status messages, per-host probe rows and ping tables
 * taken from result. result must hold a diagnosis before getReportDetailHtml runs, since the fill
 * steps read it.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReportHtmlBuilder {

    private Context context;
    /**
     * 网络诊断数据
     */
    DiagnosisResult result;

    /**
     * html 数据
     */
    private String html = "";

    public ReportHtmlBuilder(Context context) {
        this.context = context;
    }

    private void setResult(DiagnosisResult result) {
        this.result = result;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * 读取网络检测 html
     */
    public String getNetworkDetectionHtml() {
        String result = "";
        try {
            result = readAsset(context, "network_detection.html");
        } catch (Throwable e) {
            ApmLog.e("[WSDIAGNOSIS]", "getHtml error", e);
        }
        return result;
    }

    /**
     * 填充网络诊断 html 指定的数据
     */
    public String getReportDetailHtml() {
        // The steps run in this order on the shared html field; a Throwable in one skips the rest
        // and the page filled so far is returned, e.g. a null result makes fillTemplate throw
        // right after ${networktype} is filled.
        try {
            html = readAsset(context, "report_detail.html");
            html = fillTemplate();
            html = fillResultData();
            html = fillDownloadData();
            html = fillPingTables();
        } catch (Throwable e) {
            ApmLog.e("[WSDIAGNOSIS]", "getHtml error", e);
        }

        return html;
    }

    /**
     * Reads the whole asset in 1024-byte chunks until read returns -1 and decodes it as UTF-8; an
     * IOException is logged and yields an empty string, and both streams are closed on every path.
     */
    private static String readAsset(Context context, String path) {
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = context.getAssets().open(path);
            os = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
            return new String(os.toByteArray(), "UTF-8");
        } catch (IOException e) {
            ApmLog.e("[WSDIAGNOSIS]", "open " + path + " error", e);
            return "";
        } finally {
            DiagnosisUtils.closeQuietly(is);
            DiagnosisUtils.closeQuietly(os);
        }
    }

    private static String hiddenStyle() {
        return "style=\"display:none\"";
    }

    private static String toUtf8(String text) {
        try {
            // Null or empty text becomes "-". The value is encoded to UTF-8 and decoded with the
            // platform default charset, which is UTF-8 on Android, so the text comes back
            // unchanged there; on an encoding error the original text, possibly null, is returned.
            String value = TextUtils.isEmpty(text) ? "-" : text;
            return new String(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ApmLog.e("[WSDIAGNOSIS]", "toUtf8", e);
            return text;
        }
    }

    private String fillTemplate() {
        DeviceInfo devInfo = ApmCore.getInstance().getDeviceInfo();
        AppInfo appInfo = ApmCore.getInstance().getAppInfo();
        // Example: operator "op" and type "4G" give "op-4G"; with no operator only "4G" is shown.
        String network = TextUtils.isEmpty(DeviceInfo2.getNetworkOperator(context)) ?
                DeviceInfo2.getNetworkType(context) :
                DeviceInfo2.getNetworkOperator(context) + "-" +
                        DeviceInfo2.getNetworkType(context);
        html = html.replace("${networktype}", toUtf8(network));
        html = html.replace("${clientip}", toUtf8(result.localhost));
        html = html.replace("${model}", toUtf8(devInfo.model));
        html = html.replace("${system}", toUtf8(devInfo.platform));
        html = html.replace("${appversion}",
                toUtf8(appInfo.appVersion));
        html = html.replace("${imei}", toUtf8(devInfo.uuid));
        html = html.replace("${dnslist}", toUtf8(result.dns));
        return html;
    }

    private String fillPingTables() {
        String pingTable = "<table class=\"table\" border=\"0\">" +
                "<thead>" +
                "<tr>" +
                "<th>域名</th>" +
                "<th>丢包率</th>" +
                "<th>平均时延</th>" +
                "<th>最小时延</th>" +
                "<th>最大时延</th>" +
                "</tr>" +
                "</thead>" +
                "<tbody>%s</tbody>" +
                "</table>";
        final List<PingResult> mainWsResults = result.maspItems;
        {
            // The main ping table is always inserted, with an empty body when there are no items;
            // each list is locked while it is walked, so writers holding the same lock cannot
            // change it mid-loop.
            StringBuilder sb = new StringBuilder(mainWsResults.size() * 100);
            synchronized (mainWsResults) {
                for (PingResult item : mainWsResults) {
                    sb.append(pingRow(item));
                }
            }
            html = html.replace("${main_ping_table}",
                    String.format(Locale.US, pingTable, sb.toString()));
        }
        final List<PingResult> customItems = result.customItems;
        {

            synchronized (customItems) {
                // Unlike the main table, having no custom items removes the placeholder entirely,
                // so no empty table appears.
                if (customItems.isEmpty()) {
                    html = html.replace("${download_ping_table}", "");
                } else {
                    StringBuilder sb = new StringBuilder(customItems.size() * 100);
                    for (PingResult item : customItems) {
                        sb.append(pingRow(item));
                    }
                    html = html.replace("${download_ping_table}", String.format(Locale.US, pingTable, sb.toString()));
                }
            }
        }
        return html;
    }

    private static String warningCell(int avgTime) {
        // Any time above 150 ms is highlighted, e.g. 151 is marked and 150 is not; the same rule
        // applies to average, minimum and maximum.
        return avgTime > 150 ? "<td><span class=\"warning\">%s</span></td>" : "<td>%s</td>";
    }

    private static String pingRow(PingResult result) {
        // Any loss above 0% is highlighted; a negative loss, shown as "-", is not.
        String tableDataStyle = result.lossRate > 0 ? "<td><span class=\"warning\">%s</span></td>" : "<td>%s</td>";
        String inFormat = "<tr><td>%s</td>" +
                tableDataStyle +
                warningCell(result.avgRtt) +
                warningCell(result.minRtt) +
                warningCell(result.maxRtt) +
                "</tr>";
        // Five %s slots, filled with host, loss, average, minimum and maximum.
        return String.format(Locale.US, inFormat, result.host,
                formatLoss(result.lossRate),
                formatMs(result.avgRtt),
                formatMs(result.minRtt),
                formatMs(result.maxRtt)
        );
    }

    private static String formatLoss(int loss) {
        // E.g. 20 gives "20%", -1 gives "-".
        return loss >= 0 ? (loss + "%") : "-";
    }

    private static String listItem(String label, String value) {
        String itemFormatSl = "<li><span class=\"dot\"></span>" +
                "<p style=\"display: inline;\"><span class=\"URL\">%s</span>";
        String itemFormatMl = "<li><span class=\"dot\"></span>" +
                "<p style=\"display: inline;\"><span class=\"URL\">%s</span><span style=\"margin-left: 14px;\">%s</span>";
        String listTail = "</p>" +
                "</li>";
        // A null label gives a single-span item holding only value; otherwise the label span is
        // followed by the value span.
        return label == null ?
                String.format(Locale.US, itemFormatSl + listTail, value) :
                String.format(Locale.US, itemFormatMl + listTail, label, value);
    }

    private String fillResultData() {
        // With a null result or an empty status map, ${result_data} is left in the page
        // unreplaced.
        if (result != null && result.statusMap.size() > 0) {
            Map<String, DiagnosisResult.StatusInfo> status = result.statusMap;
            String netPro = null;
            StringBuilder sb = new StringBuilder();
            // The PING message always comes first in the output whatever the map order; PRE, NET
            // and PROBE are left out, and every other key is listed with the key as its label.
            for (Map.Entry<String, DiagnosisResult.StatusInfo> entry : status.entrySet()) {
                switch (entry.getKey()) {
                    case "PRE":
                        break;
                    case "NET":
                        break;
                    case "PING":
                        netPro = listItem(null, entry.getValue().message);
                        break;
                    case "PROBE":
                        break;
                    default:
                        sb.append(listItem(entry.getKey(),
                                entry.getValue().message));
                        break;
                }
            }
            String text = netPro == null ? "" : netPro;
            String item = text + sb.toString();
            html = html.replace("${result_data}", item);
        }
        return html;
    }

    private String fillDownloadData() {
        List<NetworkProbeResult> resultTotal = new ArrayList<>();
        DiagnosisResult result = this.result;
        // The probe lists of all hosts are joined in the map's iteration order.
        for (Map.Entry<String, List<NetworkProbeResult>> entry : result.resultsByHost.entrySet()) {
            resultTotal.addAll(entry.getValue());
        }
        if (resultTotal.isEmpty()) {
            // replaceFirst takes a regex, but this pattern has no metacharacters so it matches
            // literally; the section's id becomes a hidden style, and ${download_data} stays
            // unreplaced inside the hidden block.
            html = html.replaceFirst("id=\"download_probe_result\"", "style=\"display: none;\"");
        } else {
            StringBuilder sb = new StringBuilder();
            for (NetworkProbeResult item : resultTotal) {
                sb.append(downloadRow(item));
            }
            html = html.replace("${download_data}", sb.toString());
        }
        return html;

    }

    private static String downloadRow(NetworkProbeResult item) {
        // Ten %s slots: URL, host, status, total time, then DNS, Connect, SSL, Send, Wait,
        // Receive; status 100 to 399 is shown plain and anything else, including -1 or 404, is
        // highlighted.
        String summaryFormat =
                "<tbody>" +
                        "<tr class=\"applicability_item\">" +
                        "<td>" +
                        "<span class=\"triangle\"></span>" +
                        "<span style=\"display: inline-block;\">" +
                        "<div class=\"site_format\">%s</div>" +
                        "<div>%s</div>" +
                        "</span>" +
                        "</td>" +
                        (item.status >= 100 && item.status < 400 ? "<td>%s</td>" : "<td> <span class='warning'>%s</span></td>") +
                        "<td>%s</td>" +
                        "</tr>" +
                        "<tr class=\"applicability_item_info\">" +
                        "<td colspan=\"3\">" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>DNS</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>Connect</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>SSL</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>Send</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>Wait</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "<span class=\"applicability_item_info_data\">" +
                        "<p>Receive</p>" +
                        "<p class=\"subdata\">%s</p>" +
                        "</span>" +
                        "</td>" +
                        "</tr>" +
                        "</tbody>";

        // Unmeasured phases (-1) count as zero; e.g. dns -1, conn 30, tls 50, send 1, wait 100,
        // recv 20 give 201ms.
        long totalTime = Math.max(item.dnsTime, 0) +
                Math.max(item.connTime, 0) +
                Math.max(item.sendTime, 0) +
                Math.max(item.waitTime, 0) +
                Math.max(item.recvTime, 0) +
                Math.max(item.tlsTime, 0);
        // acc == 1 appends a marker for an accelerated-service IP to the host.
        return String.format(Locale.US, summaryFormat,
                item.url,
                item.destHost + (item.acc == 1 ? "（加速服务IP）" : ""),
                formatCount(item.status),
                formatMs(totalTime),
                formatMs(item.dnsTime),
                formatMs(item.connTime),
                formatMs(item.tlsTime),
                formatMs(item.sendTime),
                formatMs(item.waitTime),
                formatMs(item.recvTime)
        );
    }

    private static String formatCount(int status) {
        // A negative status, such as the -1 default, shows as "-".
        return status >= 0 ? String.valueOf(status) : "-";
    }

    private static String formatMs(long ms) {
        // Negative times show as "-"; zero shows as "0ms".
        return ms >= 0 ? (ms + "ms") : "-";
    }
}
