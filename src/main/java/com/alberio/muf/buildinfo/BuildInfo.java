package com.alberio.muf.buildinfo;

/**
 * Build-related information: build type, build id, commit hash and version name.
 */
public final class BuildInfo {

    /**
     * These are compile-time constants, so code that reads them inlines the values and must be
     * rebuilt when they change.
     */
    public static final boolean DEBUG = false;
    public static final String APP_PACKAGE = "com.alberio.muf.android";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_ID = "2108131930";
    public static final String COMMIT_HASH = "61afd41";
    public static final String VERSION_NAME = "2.8.1";

}
