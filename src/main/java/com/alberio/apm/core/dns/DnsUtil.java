/*
 * Collects the device's DNS server addresses as strings, trying three sources in turn. On API 23
 * and up it first asks ConnectivityManager for the active network's link properties. If that gives
 * null, it reads the net.dns1 to net.dns4 system properties through reflection, and if that also
 * gives null it runs getprop and parses its output. The reflection and command paths return null
 * when they find nothing, but the ConnectivityManager path can return an empty list, which yields
 * an empty array without trying the other sources.
 */
package com.alberio.apm.core.dns;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import com.alberio.apm.core.ApmLog;
import com.alberio.muf.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Dns工具类，获取DNS服务器列表
 */
public final class DnsUtil {

    private static final String TAG = "DnsUtil";

    public static String[] getDnsServers(Context context) {
        List<InetAddress> dnsServers = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dnsServers = getDnsServersFromConnectivity(context);
        }
        if (dnsServers == null) {
            dnsServers = getDnsServersByReflection();
            if (dnsServers == null) {
                // 反射方式获取不到则使用 shell 命令方式获取
                dnsServers = getDnsServersByCommand();
            }
        }
        if (dnsServers == null) {
            return null;
        }
        // Each address becomes its text form through getHostAddress and is logged with its index.
        String[] servers = new String[dnsServers.size()];
        for (int i = 0; i < servers.length; i++) {
            servers[i] = dnsServers.get(i).getHostAddress();
            ApmLog.i(TAG, "getDnsServers[" + i +"] : " + servers[i]);
        }
        return servers;
    }

    /**
     * 通过 ConnectivityManager 获取当前活动网络的 dns
     */
    @SuppressLint("MissingPermission")
    @TargetApi(23)
    private static List<InetAddress> getDnsServersFromConnectivity(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED; without ACCESS_NETWORK_STATE this returns null
        // so the caller falls back to reflection.
        boolean permission = context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_NETWORK_STATE") == 0;
        if (!permission) {
            return null;
        }

        List<InetAddress> dnsServers = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // A missing service or missing link properties for the active network also returns
            // null and triggers the fallbacks.
            if (cm == null) {
                return null;
            }
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            if (lp == null) {
                return null;
            }

            // Only IPv4 and IPv6 addresses are kept; anything else is logged and skipped.
            List<InetAddress> servers = lp.getDnsServers();
            for (InetAddress host : servers) {
                if (host instanceof Inet4Address) {
                    dnsServers.add(host);
                } else if (host instanceof Inet6Address) {
                    dnsServers.add(host);
                } else {
                    ApmLog.e(TAG,
                            "Found unknown dns server: " + host.getHostAddress() + " ignore");
                }
            }
        } catch (Throwable t) {
            // A failure after the list exists still returns what was collected so far, possibly
            // empty, so no fallback runs.
            ApmLog.e(TAG, "getDnsServersFromAndroid8", t);
        }
        return dnsServers;
    }

    /**
     * 通过反射的方式获取dns
     *
     * @return List<InetAddress>
     */
    private static List<InetAddress> getDnsServersByReflection() {
        try {
            // SystemProperties is a hidden platform class, so its static get(String) is found by
            // name and invoked with a null receiver.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", String.class);
            List<InetAddress> dnsServers = new ArrayList<>(5);
            String[] dnsPropNames = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (String propName : dnsPropNames) {
                String serverStrs = (String) method.invoke(null, propName);
                // Unset or empty properties are skipped, and an address already in the list is not
                // added twice.
                if (serverStrs != null && serverStrs.length() != 0) {
                    InetAddress InetAddress = java.net.InetAddress.getByName(serverStrs);
                    if (InetAddress != null) {
                        String hostAddress = InetAddress.getHostAddress();
                        if (hostAddress != null && hostAddress.length() != 0 && !dnsServers.contains(
                                InetAddress)) {
                            dnsServers.add(InetAddress);
                        }
                    }
                }
            }
            if (dnsServers.size() > 0) {
                return dnsServers;
            }
        } catch (Exception e) {
            // Any reflection or lookup failure, like an empty result, gives null so the command
            // path is tried.
            ApmLog.w(TAG, "Exception in findDNSByReflection" + e.getMessage());
        }
        return null;
    }

    /**
     * 通过执行 getprop 命令的方式获取 dns
     *
     * @return List<InetAddress> ip地址
     */
    private static List<InetAddress> getDnsServersByCommand() {
        Process process = null;
        LineNumberReader lnr = null;
        try {
            // getprop with no arguments prints every system property, one per line, as [name]:
            // [value].
            process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            lnr = new LineNumberReader(new InputStreamReader(inputStream));

            String line = "";
            List<InetAddress> dnsServers = new ArrayList<>(5);
            while ((line = lnr.readLine()) != null) {
                int split = line.indexOf("]: [");
                if (split == -1)
                    continue;
                String property = line.substring(1, split);
                String value = line.substring(split + 4, line.length() - 1);
                // Any property ending in .dns or .dns1 to .dns4 counts, whatever its prefix;
                // unlike the reflection path, duplicates are kept.
                if ((property.endsWith(".dns") || property.endsWith(".dns1") || property.endsWith(
                        ".dns2") || property.endsWith(".dns3") || property.endsWith(".dns4"))) {
                    // normalize the address
                    InetAddress ip = InetAddress.getByName(value);
                    if (ip == null)
                        continue;
                    // A value that does not resolve throws UnknownHostException, an IOException,
                    // which ends the whole scan with null.
                    value = ip.getHostAddress();
                    if (value == null)
                        continue;
                    if (value.length() == 0)
                        continue;
                    dnsServers.add(ip);
                }
            }
            if (dnsServers.size() > 0) {
                return dnsServers;
            }
        } catch (IOException e) {
            ApmLog.e(TAG, "getByCommand error" + e.getMessage());
        } finally {
            // The reader is closed and the process destroyed on every exit, including after a
            // successful return.
            Utils.safeClose(lnr);
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }
}
