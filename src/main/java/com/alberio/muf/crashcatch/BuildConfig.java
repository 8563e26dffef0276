package com.alberio.muf.crashcatch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.alberio.muf.crashcatch";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_NUMBER = "2107231748";
    public static final String COMMIT_ID = "cadc1ef";
}
