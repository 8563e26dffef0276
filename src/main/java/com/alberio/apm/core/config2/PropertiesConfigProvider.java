/*
 * Returns the local config file's masp_config value only for package names starting with
 * "com.alberio". Other packages, a missing key or any error yield null, and getConfigJson always
 * returns an empty string.
 */
package com.alberio.apm.core.config2;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.report.AppInfo;

/**
 * 只有特定包名前缀的应用才从本地配置文件读取 masp_config
 */
public final class PropertiesConfigProvider extends AbsConfigProvider {
    @Override
    protected String readConfigString() {
        try {
            AppInfo appInfo = ApmCore.getInstance().getAppInfo();
            if (appInfo.packageName.startsWith("com.alberio")) {
                return ApmConfigFile.InstanceHolder.getInstance().getProperty("masp_config");
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    @Override
    public String getConfigJson() {
        return "";
    }
}
