/*
 * Buffers report records as lines in per-type log files under a per-process cache directory and
 * hands those files to MufKitReporter.reportFile. Records first pass the sampling check in
 * shouldReport, are grouped by report type and turned into strings, and each string is appended as
 * one line. reportBatchAsync appends to a shared current file per type; the periodic flushTask
 * hands those files over and clears the map, so the next batch starts a new timestamped file.
 * reportAsync and reportWithSession instead write each batch to its own numbered file and hand it
 * over at once. start must run first: it sets cacheDir, the line separator and the schedule, and
 * launches a one-off scan of directories left by other sessions; openFiles is the shared state,
 * guarded by its own monitor.
 */
package com.alberio.apm.core.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.crypto.AppUtils;
import com.alberio.apm.core.crypto.FileUtil;
import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;
import com.alberio.apm.core.report.http.NavigationRecord;
import com.alberio.apm.core.report.http.ResourceRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *	主要做了两件事情：1）并发上报控制 2）上报数据缓存和上传
 */
final public class ApmDataReporter {
    private static final String TAG = "ReportEngine";
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static final ApmDataReporter instance = new ApmDataReporter();

    private Context context;

    /**
     * Used as both the initial delay and the period of flushTask, so the first flush comes one
     * full interval after start.
     */
    private long intervalSeconds = 60L;
    private final Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            flushOpenFiles();
        }
    };
    /**
     * Submitted once from start, not scheduled.
     */
    private final Runnable scanCacheTask = new Runnable() {
        @Override
        public final void run() {
            uploadCachedFiles();
        }
    };

    /**
     * When false, reportWithSession writes nothing and flushOpenFiles still clears openFiles
     * without handing any file over.
     */
    private boolean uploadEnabled = true;

    /**
     * Checked by reportBatchAsync and reportAsync, which drop records while it is false;
     * reportWithSession does not check it.
     */
    private boolean started = false;
    private Future flushFuture;

    private AppConfig config;

    private ApmDataReporter() {}

    public static ApmDataReporter getInstance() {
        return instance;
    }


    /**
     * Calling it again while started does nothing; a null context returns before started is set,
     * so a later call can still succeed.
     */
    public final synchronized void start(Context context, AppConfig config) {
        if (started) {
            return;
        }

        if (context == null) {
            return;
        }
        this.context = context;

        this.config = config;
        // Layout is <cache dir>/<safe process name>/wsapm_report/, and getDirectory adds
        // processName and a sub-path below it.
        this.cacheDir = new File(FileUtil.getCacheDirPath(this.context), AppUtils.getSafeProcessName(this.context) + "/wsapm_report/");

        try{
            // System.lineSeparator exists only from API 19, so older devices fall back to a plain
            // newline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 19-4.4
                lineSeparatorBytes = System.lineSeparator().getBytes("UTF-8");
            } else {
                lineSeparatorBytes = "\n".getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ApmLog.e(TAG, "error : " + e.getMessage());
        }

        try {
            // A null or empty regex leaves the pattern null, and an invalid one is logged and also
            // leaves it null, so start continues either way.
            blackUrlPattern = TextUtils.isEmpty(config.blackUrlRegex) ? null : Pattern.compile(config.blackUrlRegex);
        }catch (PatternSyntaxException e){
            blackUrlPattern = null;
            ApmLog.e(TAG, "compile blackUrlRegex error: " + e.getMessage());
        }

        try {
            whiteUrlPattern = TextUtils.isEmpty(config.whiteUrlRegex) ? null : Pattern.compile(config.whiteUrlRegex);
        }catch (PatternSyntaxException e){
            whiteUrlPattern = null;
            ApmLog.e(TAG, "compile whiteUrlRegex error: " + e.getMessage());
        }

        // started is set last, so records sent before this point are dropped rather than written
        // with no cacheDir.
        ScheduledRunner.submit(scanCacheTask);
        flushFuture = ScheduledRunner.scheduleAtFixedRate(flushTask, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        started = true;
    }

    /**
     * cancel(false) lets a flush already running finish; files still listed in openFiles are not
     * handed over here.
     */
    public final synchronized void stop() {
        started = false;
        if (flushFuture != null) {
            flushFuture.cancel(false);
            flushFuture = null;
        }
    }



    /**
     * Maps each report type to the file currently receiving batched lines; an entry exists from
     * the first write after a flush until the next flush clears it.
     */
    private final HashMap<MufKitReporter.ReportType, File> openFiles = new HashMap<MufKitReporter.ReportType, File>();
    private File cacheDir;
    /**
     * Millisecond timestamp in the file name, giving names such as <timestamp>_HTTP.log; it is
     * only used under the openFiles lock.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());


    /**
     * Filtering, string building and writing all happen on the ScheduledRunner thread; the varargs
     * array is read there, after the call returns.
     */
    public final void reportBatchAsync(final ReportData... reports) {
        if (!started) {
            ApmLog.v(TAG, "report engine has not started, ignore this report data.");
            return;
        }
        ScheduledRunner.submit(new Runnable() {
            @Override
            public void run() {
                HashMap<MufKitReporter.ReportType, LinkedList<ReportData>> batchMap = new HashMap<MufKitReporter.ReportType, LinkedList<ReportData>>();
                for (ReportData rd : reports) {
                    if (shouldReport(rd)) {
                        MufKitReporter.ReportType reportType = rd.getReportType();
                        LinkedList<ReportData> list = batchMap.get(reportType);
                        if (list == null) {
                            list = new LinkedList<ReportData>();
                            batchMap.put(reportType, list);
                        }
                        list.add(rd);
                    }
                }
                Iterator iterator = batchMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    LinkedList<ReportData> value = (LinkedList<ReportData>) entry.getValue();
                    // Strings are built before taking the lock so the lock only covers choosing
                    // the file and writing to it.
                    String[] lines = new String[value.size()];
                    for (int i = 0; i < value.size(); i++) {
                        lines[i] = value.get(i).toReportString();
                    }
                    // flushOpenFiles holds the same lock while handing files over and clearing the
                    // map, so a file is never appended to while it is handed over, and the next
                    // append after a flush gets a new file.
                    synchronized (openFiles) {
                        MufKitReporter.ReportType reportType = (MufKitReporter.ReportType) entry.getKey();
                        File file = getCurrentFile(reportType);
                        appendLines(reportType, file, lines);
                    }
                }
            }
        });
    }

    /**
     * Batches one record into the open file of its type; a null record is ignored.
     */
    public final void report(final ReportData record) {
        if (record == null) {
            return;
        }
        reportBatchAsync(record);
    }

    /**
     * Passes a null session id through to reportFile.
     */
    private void reportDefault(final ReportData... reports) {
        reportWithSession(null, reports);
    }

    /**
     * Runs on the calling thread and does not check started; a null or empty array returns at
     * once.
     */
    public final void reportWithSession(String sessionId, final ReportData... reports) {
        if (reports == null || reports.length ==0) {
            return;
        }
        HashMap<MufKitReporter.ReportType, LinkedList<ReportData>> batchMap = new HashMap<MufKitReporter.ReportType, LinkedList<ReportData>>();
        for (ReportData rd : reports) {
            if (shouldReport(rd)) {
                MufKitReporter.ReportType reportType = rd.getReportType();
                LinkedList<ReportData> list = batchMap.get(reportType);
                if (list == null) {
                    list = new LinkedList<ReportData>();
                    batchMap.put(reportType, list);
                }
                list.add(rd);
            }
        }
        Iterator iterator = batchMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            LinkedList<ReportData> value = (LinkedList<ReportData>) entry.getValue();
            String[] lines = new String[value.size()];
            for (int i = 0; i < value.size(); i++) {
                lines[i] = value.get(i).toReportString();
            }
            MufKitReporter.ReportType reportType = (MufKitReporter.ReportType) entry.getKey();
            if (uploadEnabled) {
                // The shared counter makes each file unique, for example the third file written in
                // this process for HTTP is 3_HTTP.log under the reportImmediately directory.
                File file = new File(getDirectory(immediateDir), sequence.incrementAndGet() + "_" + reportType.toString() + ".log");
                appendLines(reportType, file, lines);
                // Handed over right after writing, tagged with the caller's session id.
                MufKitReporter.getInstance().reportFile(reportType, file, sessionId);
            }
        }
    }

    /**
     * Same checks as reportBatchAsync, then reportDefault runs on the runner thread.
     */
    public final void reportAsync(final ReportData... reports) {
        if (!started) {
            ApmLog.i(TAG, "report engine has not started, ignore this report data.");
            return;
        }
        if (reports == null || reports.length ==0) {
            return;
        }
        ScheduledRunner.submit(new Runnable() {
            @Override
            public void run() {
                reportDefault(reports);
            }
        });
    }


    private byte[] lineSeparatorBytes;

    /**
     * Opens the file in append mode and writes each line as UTF-8 followed by the separator; any
     * exception is logged and swallowed, lines already written stay in the file, and the stream is
     * closed in every case.
     */
    private void appendLines(MufKitReporter.ReportType reportType, File file, String... lines) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            byte[] lineBytes;
            for (String line : lines) {
                try {
                    // ACC_DEBUG lines are written but not echoed to the debug log.
                    if (reportType != MufKitReporter.ReportType.ACC_DEBUG) {
                        ApmLog.d(TAG, "report [" + reportType.toString() + "]: " + line);
                    }
                    lineBytes = line.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    ApmLog.e(TAG, "error : " + e.getMessage());
                    // A line that cannot be encoded is skipped and the rest are still written.
                    continue;
                }
                out.write(lineBytes, 0, lineBytes.length);
                out.write(lineSeparatorBytes, 0, lineSeparatorBytes.length);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            ApmLog.e(TAG, "writeToFile error : " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Caller must hold the openFiles lock; the first call for a type after a flush creates its
     * directory and picks a new timestamped file name, later calls reuse that file.
     */
    private File getCurrentFile(MufKitReporter.ReportType reportType) {
        File file = openFiles.get(reportType);
        if (file == null) {
            File dir = getDirectory(reportType.toString());
            String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
            file = new File(dir, dateStr + "_" + reportType.toString() + ".log");
            openFiles.put(reportType, file);
        }
        return file;
    }

    private File getDirectory(String subPath) {
        // processName separates this session's files from those of earlier sessions, which
        // uploadCachedFiles relies on.
        File dir = new File(new File(cacheDir, processName), subPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * Seeded from the clock; used only to pick which HTTP call in a block is kept.
     */
    private Random random = new Random(System.currentTimeMillis());
    private AtomicInteger httpCount = new AtomicInteger(0);
    private AtomicInteger httpSampleTarget = new AtomicInteger(0);
    private AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Read once, when the singleton is created during class initialisation.
     */
    private String processName = ApmCore.getInstance().sessionId;
    private String immediateDir = "reportImmediately";


    /**
     * Sampling applies only to HTTP records other than NavigationRecord and ResourceRecord; every
     * other record always passes. Within each block of logPer HTTP calls, exactly one is
     * kept.
     */
    private synchronized boolean shouldReport(ReportData report) {
        MufKitReporter.ReportType reportType = report.getReportType();
        if (MufKitReporter.ReportType.HTTP != reportType) return true;
        if(report instanceof NavigationRecord || report instanceof ResourceRecord) return true;
        httpCount.addAndGet(1);
        // With no upload config, a default one is created and this record passes; later calls
        // sample using the default's logPer.
        if(config.uploadConfig == null){
            config.uploadConfig = new AppConfig.UploadConfig();
            return true;
        }


        // A logPer above 100 or at most 0 is stored back as 1, which lets every HTTP record
        // through from then on.
        if (config.uploadConfig.logPer > 100 || config.uploadConfig.logPer <= 0) {
            config.uploadConfig.logPer = 1;
        }
        // This early return is required: with logPer 1, count % 1 is never 1, so no target
        // would ever be chosen and nothing would be reported.
        if (config.uploadConfig.logPer == 1) return true;
        // A new block starts whenever the count lands on 1 modulo logPer. With logPer 10
        // and count 11, randomNum falls in 0..9, so the target is one of counts 11..20.
        if (httpCount.get() % config.uploadConfig.logPer == 1) {
            // With logPer 10, count 11 and nextFloat 0.35, randomNum is 3, so the target is 14:
            // counts 12 and 13 are dropped, 14 is kept, and 15 to 20 are dropped.
            int randomNum = (int) (config.uploadConfig.logPer * random.nextFloat());
            httpSampleTarget.set(randomNum + httpCount.get());
            ApmLog.i(TAG, "http report randomNum " + randomNum + " next " + httpSampleTarget.get());
        }
        if (httpCount.get() == httpSampleTarget.get()) {
            ApmLog.i(TAG, "http access add to report " + httpSampleTarget.get());
            return true;
        }
        return false;
    }

    private void flushOpenFiles() {
        // Checked before taking the lock, so an idle tick returns without waiting for a writer.
        if (openFiles.isEmpty()) {
            return;
        }
        synchronized (openFiles) {
            Iterator<Map.Entry<MufKitReporter.ReportType, File>> iterator = openFiles.entrySet().iterator();
            if (uploadEnabled) {
                while (iterator.hasNext()) {
                    Map.Entry<MufKitReporter.ReportType, File> entry = iterator.next();
                    MufKitReporter.getInstance().reportFile(entry.getKey(), entry.getValue(), null);
                }
            }
            openFiles.clear();
        }
    }

    /**
     * Runs once from start and hands over every .log file found under ReportType-named
     * sub-directories of other sessions' directories, then deletes each of those session
     * directories.
     */
    private void uploadCachedFiles() {
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
        }
        File[] subDirs = cacheDir.listFiles();
        if (subDirs == null || subDirs.length == 0) {
            return;
        }
        for (File subDir : subDirs) {
            String session = subDir.getName();
            // The current session's directory and any plain files at this level are left alone.
            if (session.equals(processName) || !subDir.isDirectory()) {
                continue;
            }
            String[] subFiles = subDir.list();
            if (subFiles == null || subFiles.length == 0) {
                // Empty session directories are removed without any handover.
                subDir.delete();
                continue;
            }


            // Only sub-directories named after a report type are scanned, and each is handed over
            // with that type.
            for (MufKitReporter.ReportType reportType : MufKitReporter.ReportType.values()) {
                File file = new File(subDir, reportType.toString());
                if (!file.isDirectory() || !file.exists()) {
                    continue;
                }
                File[] reportFiles = file.listFiles();
                if (reportFiles == null) {
                    continue;
                }
                for (File report : reportFiles) {
                    if (report.getPath().endsWith(".log")) {
                        ApmLog.i(TAG, "report cached files: " + report.getPath());
                        // The directory name, an earlier session id, is passed as the session for
                        // the handover.
                        MufKitReporter.getInstance().reportFile(reportType, report, session);
                    }
                }
            }

            // Deletes the whole session directory, including files that matched no report type or
            // lacked the .log suffix.
            FileUtil.deleteRecursively(subDir);
        }
    }


    //配置的黑名单解析
    private Pattern blackUrlPattern;
    //配置的白名单解析
    private Pattern whiteUrlPattern;

}
