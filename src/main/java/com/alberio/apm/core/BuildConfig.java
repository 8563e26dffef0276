package com.alberio.apm.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alberio.apm.core";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use
   * LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.alberio.apm.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20210820;
  public static final String VERSION_NAME = "2.4.1";
  // Fields from build type: release
  public static final String BUILD_TIME = "2021-08-20 15:55:28";
  public static final String GIT_SHA = "860dd81";
}
