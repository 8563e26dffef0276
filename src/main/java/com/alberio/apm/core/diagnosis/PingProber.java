package com.alberio.apm.core.diagnosis;

import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 使用系统 ping 命令探测主机, 得到丢包率和 min/avg/max 时延。
 */
public final class PingProber {

    /**
     * Echo requests sent per host, 0.2 s apart (the shortest interval an unprivileged ping
     * allows), each waiting at most 1 s for its reply.
     */
    private static final int COUNT = 5;

    // "5 packets transmitted, 5 received, 0% packet loss" (iputils, toybox and busybox alike)
    private static final Pattern STATS_PATTERN =
            Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received");

    // "rtt min/avg/max/mdev = 0.046/0.066/0.084/0.014 ms" or "round-trip min/avg/max = ..."
    private static final Pattern RTT_PATTERN =
            Pattern.compile("min/avg/max\\S* = ([\\d.]+)/([\\d.]+)/([\\d.]+)");

    // Host names and IPv4/IPv6 literals only, so the value can never be read as an option.
    private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9_.:%\\-]+");

    private PingProber() {
    }

    /**
     * Blocks until the ping command ends. A host that does not resolve or never answers gives a
     * loss of 100 and unmeasured (-1) RTTs.
     *
     * @throws MalformedURLException the host is empty or not a host name
     * @throws IOException the ping command cannot be run
     */
    public static PingResult ping(String host) throws IOException {
        if (TextUtils.isEmpty(host) || host.startsWith("-") || !HOST_PATTERN.matcher(host).matches()) {
            throw new MalformedURLException("invalid host: " + host);
        }

        Process process = new ProcessBuilder("ping", "-c", String.valueOf(COUNT), "-i", "0.2", "-W", "1", host)
                .redirectErrorStream(true)
                .start();
        StringBuilder output = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            process.waitFor();
        } catch (InterruptedException e) {
            throw DiagnosisException.ofClientError(e);
        } finally {
            DiagnosisUtils.closeQuietly(reader);
            process.destroy();
        }

        PingResult result = parse(host, output.toString());
        ApmLog.d(DiagnosisTags.TAG, "ping " + host + ": loss " + result.lossRate + "%, rtt "
                + result.minRtt + "/" + result.avgRtt + "/" + result.maxRtt + " ms");
        return result;
    }

    /**
     * Reads the summary lines of a ping output. Without a statistics line the loss is 100; RTTs
     * are rounded to whole milliseconds and stay -1 when no reply came back.
     */
    static PingResult parse(String host, String output) {
        PingResult result = new PingResult(host);
        result.lossRate = 100;

        Matcher stats = STATS_PATTERN.matcher(output);
        if (stats.find()) {
            int transmitted = Integer.parseInt(stats.group(1));
            int received = Integer.parseInt(stats.group(2));
            if (transmitted > 0) {
                result.lossRate = (transmitted - received) * 100 / transmitted;
            }
        }

        Matcher rtt = RTT_PATTERN.matcher(output);
        if (rtt.find()) {
            result.minRtt = (int) Math.round(Double.parseDouble(rtt.group(1)));
            result.avgRtt = (int) Math.round(Double.parseDouble(rtt.group(2)));
            result.maxRtt = (int) Math.round(Double.parseDouble(rtt.group(3)));
        }
        return result;
    }
}
