/*
 * Finds the name of the current process and caches it in two static fields. getRawProcessName
 * takes the ActivityManager entry whose pid matches this process. If there is none, it uses the
 * first argument in /proc/self/cmdline, and then "unknown". isMainProcess compares that name with
 * the package name. getSafeProcessName replaces punctuation with underscores and hashes long
 * names. Both caches are filled on first use without locking.
 */
package com.alberio.apm.core.crypto;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.apm.core.ApmLog;
import com.alberio.muf.auth.HashUtils;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils {
    /**
     * Filled by getSafeProcessName. An empty value counts as unset and is worked out again on the
     * next call.
     */
    private static String cachedProcessName = null;
    private static String cachedRawProcessName = null;
    
    /**
     * 判断当前是否在主进程
     */
    public static boolean isMainProcess(final Context context) {
        final String packageName = context.getApplicationInfo().packageName;
        final String processName = getRawProcessName(context);
        // Only a process name equal to the package name gives true; names such as "com.app:push"
        // or the fallback "unknown" give false.
        return packageName.equals(processName);
    }
    
    public static String getSafeProcessName(final Context context) {
        if (TextUtils.isEmpty(cachedProcessName)) {
            final String reg = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
            
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(getRawProcessName(context));
            // Each listed ASCII or full-width punctuation mark, space or newline becomes one
            // underscore, while '.', '-' and '_' are kept, e.g. "com.app:push" becomes
            // "com.app_push".
            cachedProcessName = m.replaceAll("_").trim();
            
            try {
                // A name longer than 200 UTF-8 bytes is replaced by the HashUtils.md5String
                // result, which keeps the value bounded.
                if (cachedProcessName.getBytes("UTF-8").length > 200) {
                    cachedProcessName = HashUtils.md5String(cachedProcessName);
                }
            } catch (UnsupportedEncodingException ignore) {
                ignore.printStackTrace();
            }
        }
        return cachedProcessName;
    }
    
    
    private static String getRawProcessName(final Context context) {
        if (TextUtils.isEmpty(cachedRawProcessName)) {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The name is cached only when an entry with this pid exists; otherwise the loop ends
            // and the cmdline route runs.
            for (ActivityManager.RunningAppProcessInfo rai : am.getRunningAppProcesses()) {
                if (pid == rai.pid) {
                    cachedRawProcessName = rai.processName;
                    return cachedRawProcessName;
                }
            }
            
            String array = readProcessNameFromCmdline();
            // When neither source gives a name, "unknown" is cached and reused by later calls.
            cachedRawProcessName = TextUtils.isEmpty(array) ? "unknown" : array;
        }
        
        return cachedRawProcessName;
    }
    
    private static String readProcessNameFromCmdline() {
        FileInputStream is = null;
        
        try {
            is = new FileInputStream("/proc/self/cmdline");
            
            byte[] buffer = new byte[256];
            
            int available = 0;
            int c;
            // Arguments in cmdline are separated by NUL bytes, so stopping at the first 0 (or at
            // -1, end of file) keeps only the process name, capped at 256 bytes.
            while ((c = is.read()) > 0 && available < buffer.length) {
                buffer[available++] = (byte) c;
            }
            
            // An empty cmdline gives null, and so do errors, which are logged; the caller turns
            // null into "unknown".
            if (available <= 0) {
                return null;
            }
            return new String(buffer, 0, available, "UTF-8");
        } catch (Throwable e) {
            ApmLog.d("[APM]", "ProcessUtils getCurrentProcessName: got exception: "
                    + Log.getStackTraceString(e));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable e) {
                ApmLog.d("[APM]", "ProcessUtils getCurrentProcessName: got exception: "
                        + Log.getStackTraceString(e));
            }
        }
        return null;
    }
}
