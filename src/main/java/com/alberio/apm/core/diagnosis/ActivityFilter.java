package com.alberio.apm.core.diagnosis;

import android.app.Activity;

/**
 * 表示过滤条件
 */
public interface ActivityFilter {
    /**
     * 判断是否接受该 activity
     * @param activity 当前 activity
     * @return true 如果允许, false 其他情况
     */
    boolean accept(Activity activity);
}
