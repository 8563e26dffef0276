/*
 * Writes log messages to Logcat and, on a background thread, to per-tag rotating files. Each
 * registered kit or tag maps to its current file in a shared static map, and a per-tag counter
 * picks the next file name; both are updated under the class lock in createNextFile. log sends a
 * message to realLog for the console, which splits long text into chunks, and to addToWrite, which
 * formats a line, finds or rotates the tag's file and appends to it through ThreadManager. New
 * files are recorded in a stored per-tag list, and when that list grows past
 * MufConfig.logLevelSetting the oldest entries are queued either for a report marked for deletion
 * or for deletion alone.
 */
package com.alberio.muf.logging;

import android.text.TextUtils;
import android.util.Log;

import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.auth.PathManager;
import com.alberio.muf.auth.UserData;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.RepeatCallException;
import com.alberio.muf.deviceid.XxteaCodec;
import com.alberio.muf.thread.ThreadManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseLogger {

    /**
     * Root directory used when this logger's tag needs a new file; addToWrite reads it from the
     * KitLogger it is given.
     */
    volatile String logRootDirectory;//日志记录的根目录
    private volatile boolean initSuccess = false;//日志初始化是否成功

    /**
     * KitLogger reads these two flags to decide whether a message is written to a file and whether
     * it is printed to the console.
     */
    protected boolean isWriteLog = false;//是否写入本地
    protected boolean isPrintLog = true;//是否控制台打印

    /**
     * Maps a tag (a kit's simple class name, or a custom tag) to the file it currently appends to;
     * a key with a null value marks a registered tag that has no file yet. The presence of a key
     * is what stops a second logger being created for the same kit.
     */
    private static volatile Map<String, File> curWriteLogFileMap = Collections.synchronizedMap(new HashMap<String, File>());//当前记录的日志文件列表
    /**
     * Per-tag count of files created so far, used as the numeric suffix in getNextFileName.
     */
    public static volatile Map<String, Integer> curLogCountMap = new ConcurrentHashMap<>();
    /**
     * Longest piece, in characters, that realLog passes to a single Logcat call.
     */
    private static final int SEGMENT_SIZE = 3072;//3k Log.d限制大小
    /**
     * Guards the lookup-or-create of a tag's file in addToWrite, so that two writers do not both
     * create one.
     */
    static final Object createFileLock = new Object();

    /**
     * Checks run in this order: engine enabled, kit class given, kit registered, then no logger
     * yet for the kit's simple name. Each failure throws before anything is stored.
     */
    public BaseLogger(Class<? extends MUFKit> kitClass, MUFLogLevel curLevel) throws RepeatCallException, KitNotRegisterException {
        if (!MufEngine.isEnable()) {
            throw new KitNotRegisterException();
        }
        if (kitClass == null) {
            String msg = "Kit class is null.";
            MUFLog2.logError(msg);
            throw new KitNotRegisterException(msg);
        }
        if (!MufEngine.isContainsKit(kitClass)) {
            throw new KitNotRegisterException("Kit unregister, please register first.");
        }
        if (curWriteLogFileMap.containsKey(kitClass.getSimpleName())) {
            this.initSuccess = false;
            String msg = "Kit class has been create logger.Please do not create repeatedly.";
            MUFLog2.logError(msg);
            throw new RepeatCallException(msg);
        }
        // When isWriteLog is false, the tag is registered with a null file, and addToWrite creates
        // the file on the first write.
        if (this.isWriteLog) {
            createNextFile(PathManager.getKitDir(), kitClass.getSimpleName());
        } else {
            curWriteLogFileMap.put(kitClass.getSimpleName(), null);
        }
        this.initSuccess = true;
    }

    protected final boolean isInitSuccess() {
        return this.initSuccess;
    }

    /**
     * 日志levlel转换字串
     *
     * @param logLevel 日志等级
     * @return 等级字串
     */
    protected static String levelToString(MUFLogLevel logLevel) {
        String level;
        // Maps each level to the one-letter mark used in file lines; any other value gives "?".
        switch (logLevel) {
            case VERBOSE:
                level = "V";
                break;
            case DEBUG:
                level = "D";
                break;
            case INFO:
                level = "I";
                break;
            case WARN:
                level = "W";
                break;
            case ERROR:
                level = "E";
                break;
            default:
                level = "?";
        }
        return level;
    }


    /**
     * 输出打印日志并且输出入文件
     *
     * @param tag           TAG
     * @param msg           打印日志信息
     * @param logLevel 日志等级
     * @param kitLogger     日志父类指针
     * @param writeToConsole 是否输出打印至终端
     * @param writeToSD     是否需要写入文件
     */
    protected static void log(String tag, String msg, MUFLogLevel logLevel,
                              KitLogger kitLogger, boolean writeToConsole, boolean writeToSD) {
        if (writeToConsole) {
            //检测内容知否超过log限额
            realLog(tag, msg, logLevel);
        }
        // The file write is queued to a background thread, so this call returns before the line
        // reaches disk.
        if (writeToSD) {
            addToWrite(tag, msg, logLevel, kitLogger);
        }
    }

    /**
     * @param logRootDirectory 日志根目录
     * @param tag              Log.D使用的TAG
     */
    private static File createNextFile(String logRootDirectory, String tag) {
        // Holding the class lock makes the counter bump in getNextFileName and the map update a
        // single step, so two threads never pick the same file number for a tag.
        synchronized (BaseLogger.class) {
            //创建路径
            String tempPath = logRootDirectory.trim();
            // A trimmed root shorter than 2 characters yields null, and the tag's map entry is
            // left as it was.
            if (tempPath.length() < 2) {
                return null;
            }
            if (!tempPath.endsWith("/")) {
                tempPath = logRootDirectory + "/";
            }
            // Example: root "/data/kit" and tag "MyKit" on the third file give "/data/kit/<start
            // time>_MyKit_2.log"; replaceAll then collapses any doubled slash.
            tempPath += getNextFileName(tag);
            tempPath = tempPath.replaceAll("//", "/");
            //创建文件
            File tempFile = new File(tempPath);
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            // Only a newly created file is added to the stored list; an existing file with the
            // same name is reused as is. An IOException is printed, and the File is still
            // registered and returned.
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                    checkFileCount(tempFile.getAbsolutePath(), tag, tag + "_LOG_List");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //放入静态队列
            curWriteLogFileMap.remove(tag);
            curWriteLogFileMap.put(tag, tempFile);
            MUFLog2.logDebug("createLogFile " + tempFile.getAbsolutePath());
            return tempFile;
        }
    }


    /**
     * 获得下个文件名
     *
     * @param tag 日志TAG
     * @return 下个文件名字
     */
    private static String getNextFileName(String tag) {
        // Returns null for an empty tag.
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        int nextNum = 0;
        Map<String, Integer> countMap = BaseLogger.curLogCountMap;
        if (countMap != null) {
            if (countMap.containsKey(tag)) {
                nextNum = countMap.get(tag);
            }
            countMap.put(tag, nextNum + 1);
            // The time part comes from the engine start time, not the current time, so all files
            // of one run share a prefix and differ only by the counter. The first call for "MyKit"
            // stores 1 and uses 0; the next call uses 1.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss.SSS", Locale.CHINA);
            String time = simpleDateFormat.format(new Date(MufEngine.getStartTime()));
            return time + "_" + tag + "_" + nextNum + ".log";
        }
        return null;
    }

    /**
     * 记录新日志文件，超出数量上限时上报或删除最旧的文件
     */
    private static void checkFileCount(String absolutePath, String tag, String category) {
        // Each tag keeps its own stored list, because the category passed in is tag + "_LOG_List".
        UserData localData = MufEngine.getUserData();
        assert localData != null;
        List<String> logFileList = localData.getList(category);
        if (!logFileList.contains(absolutePath)) {
            logFileList.add(absolutePath);
        }
        // Example: with a limit of 5 and 7 paths after adding, diff is 2, and the two oldest
        // entries at the front are removed. When a context exists, each removed path is queued to
        // MufEngine as a report marked delete, with app, platform, kit and encoded uuid data;
        // without a context it is only queued for deletion.
        if (logFileList.size() > MufConfig.logLevelSetting) {
            int diff = logFileList.size() - MufConfig.logLevelSetting;
            String muf_KitName = tag;
            for (int x = 0; x < diff; x++) {
                String pendingDelFile = logFileList.remove(0);
                if (MufEngine.getContext() != null) {
                    HashMap<String, Object> dataToReport = new HashMap<>(20);
                    dataToReport.put("url", MufConfig.uploadUrl);
                    dataToReport.put("filePath", pendingDelFile);
                    dataToReport.put("delete", true);
                    dataToReport.put("isHighLevel", false);
                    dataToReport.put("packageName", Utils.getPackageName(MufEngine.getContext()));
                    dataToReport.put("timestamp", MufEngine.getStartTime());
                    dataToReport.put("platform", Utils.getPlatformName());
                    dataToReport.put("type", "muf-debug");
                    dataToReport.put("codec", Utils.getCodec());
                    dataToReport.put("appVersion", Utils.getAppVersion(MufEngine.getContext()));
                    dataToReport.put("sdkVersion", "2.8.1");
                    dataToReport.put("kitVersion", MufEngine.getKitVersion(muf_KitName));
                    dataToReport.put("kit", muf_KitName);
                    dataToReport.put("uuid", XxteaCodec.encryptToBase64(MufEngine.getUuid(PathManager.getApplicationContext()), MufConfig.appKey));
                    MufEngine.addDataToReport(dataToReport);
                } else {
                    MufEngine.addToDelete(pendingDelFile);
                }
            }
        }
        // The list is saved back even when nothing was removed, so the newly added path is kept.
        localData.saveList(category, logFileList);
    }

    /**
     * A new formatter is made per call, so SimpleDateFormat, which is not thread-safe, is never
     * shared across writer threads.
     */
    private static String formatTime(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * 按段长度分段打印日志到控制台
     */
    static void realLog(String tag, String msg, MUFLogLevel logLevel) {
        // Example: a 7000-character message prints as 3072, then 3072, then the 856 left over. A
        // message of 3072 characters or fewer skips the loop and prints once.
        if (msg.length() > SEGMENT_SIZE) {
            while (msg.length() > SEGMENT_SIZE) {
                //警告一下，log.d打印大小需要控制
                String subMsg = msg.substring(0, SEGMENT_SIZE);
                msg = msg.substring(SEGMENT_SIZE);
                printToLogcat(tag, subMsg, logLevel);
            }
        }
        printToLogcat(tag, msg, logLevel);
    }

    /**
     * 把日志输出到终端
     */
    private static void printToLogcat(String tag, String msg, MUFLogLevel logLevel) {
        // A null message prints nothing, and an empty one is sent as a single space. Levels
        // outside the five listed go to Log.wtf.
        if (msg == null) {
            return;
        }
        if (msg.length() == 0) {
            msg = " ";
        }
        switch (logLevel) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
            default:
                Log.wtf(tag, msg);
                break;
        }
    }

    /**
     * 主动回调生成新日志文件
     */
    public static void createNewFileForAllLog() {
        // Loops over an array copy of the keys, so createNextFile can replace entries during the
        // loop. Keys matched by == against the "MUF" literal get a file in the log directory; all
        // others get one in the kit directory.
        synchronized (BaseLogger.class) {
            for (Object o : BaseLogger.curWriteLogFileMap.keySet().toArray()) {
                createNextFile(o == "MUF" ? PathManager.getLogDir() : PathManager.getKitDir(), o.toString());
            }
        }
    }

    /**
     * 写入日志文件
     */
    static void addToWrite(String tag, String msg, MUFLogLevel logLevel,
                           final KitLogger kitLogger) {
        if (!MufEngine.isEnable()) {
            return;
        }
        // MUFLog2 passes null here, so its files go under the log directory.
        final String rootPath = kitLogger == null ? PathManager.getLogDir() : kitLogger.logRootDirectory;
        // The time is taken on the calling thread, so each line shows when it was logged rather
        // than when the background task ran.
        final long timestamp = System.currentTimeMillis();
        Runnable writeRunable = new Runnable() {
            @Override
            public void run() {
                // The line holds the time, level letter, tag and message, separated by spaces and
                // ending in a newline.
                final StringBuilder tempBuilder = new StringBuilder(formatTime(timestamp));
                tempBuilder.append(" ");
                tempBuilder.append(BaseLogger.levelToString(logLevel));
                tempBuilder.append(" ");
                tempBuilder.append(tag);
                tempBuilder.append(" ");
                tempBuilder.append(msg);
                tempBuilder.append("\n");
                // A single line longer than 10485760 characters (10 MiB) is dropped without being
                // written.
                if (tempBuilder.length() > 10485760) {
                    return;
                }
                File tempFile;
                // A tag with no entry, or one mapped to null by the constructor, gets a fresh file
                // here.
                synchronized (createFileLock) {
                    if (curWriteLogFileMap.containsKey(tag)) {
                        tempFile = curWriteLogFileMap.get(tag);
                    } else {
                        tempFile = createNextFile(rootPath, tag);
                    }
                    if (tempFile == null) {
                        tempFile = createNextFile(rootPath, tag);
                    }
                }
                if (tempFile != null) {
                    // Writes are serialized on the File object. A file that would pass 10485760
                    // bytes with this line, or that no longer exists on disk, is replaced by the
                    // next numbered file before writing.
                    synchronized (tempFile) {
                        if (tempFile.length() + tempBuilder.length() > 10485760L) {
                            tempFile = createNextFile(rootPath, tag);
                        }
                        if (!tempFile.exists()) {
                            tempFile = createNextFile(rootPath, tag);
                        }
                        if (tempFile != null && tempFile.exists()) {
                            try {
                                // Opened in append mode and closed in finally; any failure is
                                // printed and the line is lost.
                                FileWriter fileWriter = new FileWriter(tempFile, true);
                                try {
                                    fileWriter.write(tempBuilder.toString());
                                    fileWriter.flush();
                                } finally {
                                    fileWriter.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        }};
        // Hands the task to ThreadManager's log executor, which decides when and in what order
        // lines are written.
        ThreadManager.getInstance().executeLog(writeRunable);
    }


}
