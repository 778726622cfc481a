package com.lorlabex.sdk_community;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sdk_community";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gog";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "4b03e98e9";
  public static final String BUILD_TIME = "2023.08.03-15:59:21";
  public static final String MODULE_VERSION = "1.0.5";
  public static final String ciGitCommitId = "4b03e98e95e2d817381d7590e30633e09d96da40";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.08.03-15:59:21";
}
