/*
 * Computes device memory and CPU usage as percentages rounded to two decimals, with -1 returned
 * when a value cannot be obtained. Memory usage compares ActivityManager's available memory with
 * the total read from /proc/meminfo. Below API 26, CPU usage comes from two /proc/stat samples
 * taken 500 ms apart. From API 26 on, it is parsed from text the caller supplies. All members are
 * static and share no mutable state.
 */
package com.alberio.muf.deviceid;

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

/**
 * Description 采集device memory和cpu占用率
 */
public final class SystemUsage {
    /**
     * Gap between the two /proc/stat samples; the CPU call blocks its thread for at least this
     * long.
     */
    private static final int SAMPLE_INTERVAL_MS = 500;
    /**
     * 兼容 8.0 以上和以下版本的 cpu 占用率获取接口
     *
     * @param process 8.0 以上版本传入的命令输出文本
     */
    public static double getCpuUsage(String process) {
        //Android 8.0以下
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The process argument is ignored on this branch, and the call sleeps.
            return getCpuUsageFromProc();
        } else {
            //Android 8.0以上
            return parseTopCpuUsage(process);
        }
    }

    /**
     *兼容内存占用率
     * @param mContext 内部会调用 getApplicationContext
     */
    public static double getMemoryUsage(Context mContext) {
        if(mContext == null){
            return -1;
        }
        // Requires a non-null context; a null one already returned -1 above.
        ActivityManager am  = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        return computeMemoryUsage(am);
    }


    /**
     * 根据 /proc/meminfo 的总内存和可用内存计算内存占用率
     */
    private static double computeMemoryUsage(ActivityManager am) {
        double result = -1;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        long availableMem = memoryInfo.availMem;
        long totalMem = 0;
        long percentAvail = 0;

        FileReader localFileReader = null;
        try {
            localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);

            String memTotalLine = localBufferedReader.readLine();

            // The first line's second whitespace-separated field is read as kB, e.g. "MemTotal:
            // 4000000 kB" gives "4000000", and multiplying by 1024 puts it in bytes like availMem.
            String[] memUnit = memTotalLine.split("\\s+");

            totalMem = Long.parseLong(memUnit[1]) * 1024L;

            percentAvail = availableMem;
            // For example, a total of 4,096,000,000 bytes and 1,024,000,000 available gives
            // (3,072,000,000 / 4,096,000,000) × 100 = 75.0.
            result = ((totalMem - percentAvail) / (double) totalMem) * 1.0 * 100;

            localBufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result != -1) {
            result = roundToTwoDecimals(result);
        }

        return result;
    }


    /**
     * 8.0 以下，直接读取 /proc/stat 获取 cpu 占用率
     */
    public static double getCpuUsageFromProc() {
        double result = -1;
        long total;
        long idle;

        RandomAccessFile statReader = null;
        try {
            statReader = new RandomAccessFile("/proc/stat", "r");

            String line = statReader.readLine();
            // The aggregate line starts "cpu" followed by two spaces, so splitting on one space
            // leaves an empty string at index 1 and the tick counters from index 2 on.
            String[] cpuInfos = line.split(" ");
            total = sumCpuTimes(cpuInfos);
            idle = getIdleTime(cpuInfos);

            if (total != 0 || idle != 0){
                Thread.sleep(SAMPLE_INTERVAL_MS);

                statReader.seek(0);
                line = statReader.readLine();
                cpuInfos = line.split(" ");
                long total2 = sumCpuTimes(cpuInfos);
                long idle2 = getIdleTime(cpuInfos);

                if (total2 != 0 || idle2 != 0){
                    // Busy ticks over elapsed ticks between samples: totals 1000→1200 and idle
                    // 800→950 give (250 − 200) / 200 × 100 = 25.0.
                    result = ((double) (total2 - idle2 - total + idle) / (double) (total2 - total)) * 100;
                }else {
                    return -1;
                }
            }else {
                return -1;
            }
        } catch (Exception e) {
            // Parse failures and an interrupted sleep both leave result at -1.
            e.printStackTrace();
        } finally {
            try {
                if (statReader != null) {
                    statReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (result != -1) {
            result = roundToTwoDecimals(result);
        }

        return result;
    }

    // Sum of the time fields at indexes 2..8 of the aggregate "cpu" line
    private static long sumCpuTimes(String[] cpuInfos) {
        return Long.parseLong(cpuInfos[2])
                + Long.parseLong(cpuInfos[3])
                + Long.parseLong(cpuInfos[4])
                + Long.parseLong(cpuInfos[5])
                + Long.parseLong(cpuInfos[6])
                + Long.parseLong(cpuInfos[7])
                + Long.parseLong(cpuInfos[8]);
    }

    /**
     * Index 5 is the fourth counter, which /proc/stat defines as idle time.
     */
    private static long getIdleTime(String[] cpuInfos) {
        return Long.parseLong(cpuInfos[5]);
    }

    private static double roundToTwoDecimals(double d) {
        try {
            // new BigDecimal throws on NaN or infinity, for instance when no ticks elapsed between
            // samples. The catch below turns that into -1.
            BigDecimal bd = new BigDecimal(d);
            return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * android 8.0 以上解析传入的输出文本，取最后一个 "TOTAL:" 行的百分比作为 cpu 使用率
     */
    public static double parseTopCpuUsage(String cpuInfo) {
        // 0 marks "no TOTAL line found", so a reading of exactly 0% is also reported as -1.
        double result = 0;
        if (TextUtils.isEmpty(cpuInfo)) {
            return -1;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cpuInfo.getBytes())));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only the text before the first '%' is parsed, e.g. "12.5% TOTAL: ..." gives
                // 12.5. A later matching line overwrites an earlier one.
                if (line.contains("TOTAL:") && line.contains("%")) {
                    String[] progress = line.split("%");
                    if (progress.length > 1) {
                        result = Float.parseFloat(progress[0]);
                    }
                }
            }
        } catch (IOException e) {
            result = 0;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (result != 0) {
            return roundToTwoDecimals(result);
        }
        return -1;
    }
}
