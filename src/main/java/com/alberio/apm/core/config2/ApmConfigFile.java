/*
 * Loads the alberio_apm.conf properties file once, when InstanceHolder first creates the
 * singleton. It looks for the file in the app cache directory first, then in the app's external
 * files directory. Lookups go through getProperty, which trims values. If no file is found, or any
 * step fails, properties stays null and every lookup yields null.
 */
package com.alberio.apm.core.config2;

import android.content.Context;
import android.os.Environment;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.muf.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 1. 先到缓存目录读取配置文件，不存在则到应用自己的外部存储目录读取（不读共享的根目录）
 * 2. 文件读取后使用Properties存放
 * 3. 对外提供getProperty(String key)方法获取具体配置
 * 4. 属性值会去除首尾空白
 */
public final class ApmConfigFile {

    private static final String FILE_NAME = "alberio_apm.conf";

    /**
     * Stays null until loadProperties finishes reading a file, so a null value means no
     * configuration is available.
     */
    private Properties properties = null;

    public static final class ConfigKeys {
        public static final String REPORT_SERVER_URL = "report_server_url";
        public static final String MASP_CONFIG = "masp_config";
    }

    private ApmConfigFile() {
        loadConfigFile();
    }

    /**
     * INSTANCE is built during class initialisation of InstanceHolder, which the JVM runs once, so
     * the constructor and its file read run at most once.
     */
    public static final class InstanceHolder {
        private static final ApmConfigFile INSTANCE = new ApmConfigFile();

        private InstanceHolder() {

        }

        public static ApmConfigFile getInstance() {
            return INSTANCE;
        }
    }

    private static ApmConfigFile getInstance() {
        return InstanceHolder.getInstance();
    }

    private void loadConfigFile() {
        try {
            File apmConfigFile = null;
            Context context = ApmCore.getInstance().application;
            if (context != null) {
                apmConfigFile = new File(context.getCacheDir(), FILE_NAME);
                if (!apmConfigFile.exists()) {
                    apmConfigFile = null;
                }
            }

            if (apmConfigFile == null) {
                // 缓存目录中没有时，到应用自己的外部存储目录查找
                String dirName = "";
                File folder;
                // External storage is skipped only when it is both not mounted and removable;
                // storage that is not removable is tried even when its state is not "mounted".
                if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                    ApmLog.e("FileUtils", "the external storage not available");
                    folder = null;
                } else {
                    File dir = new File(context.getExternalFilesDir(null), dirName);
                    if (dir.exists()) {
                        if (dir.isDirectory()) {
                            folder = dir;
                        } else {
                            ApmLog.e("FileUtils", "the dirName : " + dirName + "has already exit,  can't use this name");
                            folder = null;
                        }
                    } else if (dir.mkdir()) {
                        folder = dir;
                    } else {
                        ApmLog.e("FileUtils", "the dirName : " + dirName + " create failure");
                        folder = null;
                    }
                }
                if (folder == null) {
                    return;
                }
                apmConfigFile = new File(folder, FILE_NAME);
                if (!apmConfigFile.exists()) {
                    return;
                }
            }

            // Reached with a file that was just checked to exist; any runtime exception thrown
            // while locating it is swallowed by the surrounding catch.
            loadProperties(apmConfigFile);
        } catch (Exception ignore) {
        }
    }

    private void loadProperties(File file) {
        Properties ps = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // An IOException, including a file that disappears before opening, returns early and
            // leaves properties untouched. The finally block still closes the stream.
            ps.load(in);
        } catch (IOException e) {
            return;
        } finally {
            Utils.safeClose(in);
        }
        // Assigned only after a complete load, so callers never see a partly read file.
        properties = ps;
    }

    /**
     * Changes only the in-memory copy and does nothing when no file was loaded.
     */
    private void setProperty(String key, String value) {
        if (properties == null) {
            return;
        }
        properties.setProperty(key, value);
    }

    private String getValue(String key) {
        return getProperty(key);
    }

    public String getProperty(String key) {
        if (properties == null) {
            return null;
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }
        return value.trim();
    }
}
