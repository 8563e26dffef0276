/*
 * Reports device-wide CPU and memory usage as percentages rounded to two decimals, with -1 meaning
 * the value could not be found. Below API 26, CPU usage comes from two /proc/stat samples taken
 * 500 ms apart; from API 26 on, it is parsed from top output that the caller supplies. Memory
 * usage combines ActivityManager's available memory with MemTotal from /proc/meminfo. Each call
 * reads the sources again, and nothing is cached.
 */
package com.alberio.apm.core.crypto;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public final class CpuMemoryUsage
{
    /**
     * Gap between the two /proc/stat readings; getCpuUsageFromProcStat blocks the calling thread
     * for this long.
     */
    private static final int SAMPLE_INTERVAL_MS = 500;
    
    /**
     * Get CPU usage
     *
     * @param topResult output of the top command, used from API level 26 on
     * @return CPU usage
     */
    public static double getCpuUsage(String topResult) {
        // Below API level 26 sample /proc/stat, otherwise parse the given top output.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return getCpuUsageFromProcStat();
        } else {
            return parseTopCpuUsage(topResult);
        }
    }
    
    /**
     * calc the usage of memory
     *
     * @param context
     * @return the used memory in percent, or -1 if it cannot be determined
     */
    public static double getMemoryUsage(Context context) {
        if (context == null) {
            return -1;
        }
        Context applicationContext = context.getApplicationContext();
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        return calcMemoryUsage(manager);
    }
    
    private static double calcMemoryUsage(ActivityManager am) {
        double usage = -1;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, so the total read in kB below is scaled by 1024 before the two are
        // combined.
        long availableMem = mi.availMem;
        long totalMem;
        FileReader localFileReader1;
        BufferedReader localBufferedReader1;
        String[] arrayOfString;
        try {
            localFileReader1 = new FileReader("/proc/meminfo");
        } catch (FileNotFoundException e1) {
            localFileReader1 = null;
            e1.printStackTrace();
        }
        if (localFileReader1 != null) {
            localBufferedReader1 = new BufferedReader(localFileReader1, 8192);
        } else
            localBufferedReader1 = null;
        try {
            if (localBufferedReader1 != null) {
                // the first line holds the total memory in kB
                arrayOfString = localBufferedReader1.readLine().split("\\s+");
                // A first line such as "MemTotal:  4000000 kB" splits into three tokens; token 1
                // times 1024 gives 4096000000 bytes.
                totalMem = Long.valueOf(arrayOfString[1]) * 1024;
                //usage
                usage = (double) (totalMem - availableMem) / totalMem;
                usage *= 1.0D;
                usage *= 100;
                localBufferedReader1.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (usage != -1) {
            usage = roundToTwoDecimals(usage);
        }
        // If /proc/meminfo cannot be opened or read, usage stays -1 and is returned without
        // rounding.
        return (usage != -1) ? usage : -1;
    }
    
    /**
     * Get CPU usage from /proc/stat
     *
     * @return CPU usage
     */
    public static double getCpuUsageFromProcStat() {
        double usage = -1;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile("/proc/stat", "r");
            // The first line reads "cpu  user nice system idle ...". The two spaces after "cpu"
            // leave an empty token at index 1, so the counters start at index 2.
            String[] cpuInfoStrs = f.readLine().split(" ");
            long totalTimeBegin = sumCpuTimes(cpuInfoStrs);
            long idleTimeBegin = getCpuIdleTime(cpuInfoStrs);
            
            // A sample whose total and idle counters are both zero is treated as unreadable.
            if (totalTimeBegin == 0 && idleTimeBegin == 0) {
                return -1;
            } else {
                Thread.sleep(SAMPLE_INTERVAL_MS);
                // Going back to the start of the open file gives a fresh snapshot of the counters.
                f.seek(0);
                cpuInfoStrs = f.readLine().split(" ");
                long totalTimeEnd = sumCpuTimes(cpuInfoStrs);
                long idleTimeEnd = getCpuIdleTime(cpuInfoStrs);
                
                if (totalTimeEnd == 0 && idleTimeEnd == 0) {
                    return -1;
                } else {
                    long cpuTime = totalTimeEnd - totalTimeBegin;
                    long idleTime = idleTimeEnd - idleTimeBegin;
                    // Busy share of the elapsed ticks: with totals of 1000 then 1200 and idle of
                    // 800 then 950, this is (200 - 150) / 200 * 100 = 25.0. If no ticks elapsed
                    // the result is NaN, which roundToTwoDecimals turns into -1.
                    usage = (double) (cpuTime - idleTime) / cpuTime * 100;
                    return usage != -1 ? roundToTwoDecimals(usage) : -1;
                }
                
            }
            
        } catch (Exception e) {
            // Any failure, such as an interrupted sleep or a line with too few columns, reports
            // -1.
            return -1;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    
    /**
     * Adds the seven counters user, nice, system, idle, iowait, irq and softirq; later columns
     * such as steal are left out.
     */
    private static long sumCpuTimes(String[] cpuInfoStrs) {
        return Long.parseLong(cpuInfoStrs[2]) +
                Long.parseLong(cpuInfoStrs[3]) +
                Long.parseLong(cpuInfoStrs[4]) +
                Long.parseLong(cpuInfoStrs[5]) +
                Long.parseLong(cpuInfoStrs[6]) +
                Long.parseLong(cpuInfoStrs[7]) +
                Long.parseLong(cpuInfoStrs[8]);
    }
    
    private static long getCpuIdleTime(String[] cpuInfoStrs) {
        // Index 5 is the idle counter, so iowait counts as busy time in the usage formula.
        return Long.parseLong(cpuInfoStrs[5]);
    }
    
    
    private static double roundToTwoDecimals(double value) {
        try {
            BigDecimal bigDecimal = new BigDecimal(value);
            // new BigDecimal(double) keeps the exact binary value, so half-up rounding acts on
            // that value. For example, 2.675 is stored just below itself and becomes 2.67. NaN or
            // infinity makes the constructor throw, which gives -1.
            return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            return -1;
        }
    }
    
    private static double parseTopCpuUsage(String topResult) {
        if (TextUtils.isEmpty(topResult)) {
            return -1;
        }
        double usage = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(topResult.getBytes())));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Every line is scanned, and the last one containing both "TOTAL:" and "%" sets
                // the result.
                if (line.contains("TOTAL:") && line.contains("%")) {
                    String[] totalLineSplit = line.split("%");
                    // split drops trailing empty strings, so the line needs text after its first
                    // %. The text before that % is parsed as the number, e.g. a line starting
                    // "12.5%" gives 12.5.
                    if (totalLineSplit.length > 1) {
                        usage = Float.parseFloat(totalLineSplit[0]);
                    }
                }
            }
        } catch (IOException e) {
            usage = 0;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Zero also marks "not found", so a real reading of 0% is reported as -1 too.
        return usage != 0 ? roundToTwoDecimals(usage) : -1;
    }
    
}
