/*
 * Maps class paths or simple class names to module values and answers lookups by full class name,
 * trying the exact name first and the simple name second.
 */
package com.alberio.muf.plugin;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ModuleData {
    private Map<String, String> moduleAnnMap = new HashMap<>();

    public ModuleData() {
        initData();
    }

    void initData() {
        // 初始化数据
    }

    /**
     * An empty path or value is ignored; every slash is removed, so "a/b/Foo" is stored as
     * "abFoo".
     */
    private void addModuleAnn(String path, String value) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(value))
            return;

        path = path.replaceAll("/", "");
        moduleAnnMap.put(path, value);
    }


    public Map<String, String> getModuleAnnMap() {
        return moduleAnnMap;
    }

    private String getSimpleClassName(String fullClassName) {
        if (TextUtils.isEmpty(fullClassName))
            return "";

        return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
    }

    /**
     * The simple-name fallback runs only when fullClassName contains annPrefix, and "x.y.Foo" then
     * looks up "Foo"; without a match the result is null.
     */
    public String getModuleValue(String fullClassName, String annPrefix) {
        if (moduleAnnMap.containsKey(fullClassName)) {
            return moduleAnnMap.get(fullClassName);
        }

        if (!fullClassName.contains(annPrefix))
            return null;

        String simpleClassName = getSimpleClassName(fullClassName);
        return moduleAnnMap.get(simpleClassName);
    }

}
