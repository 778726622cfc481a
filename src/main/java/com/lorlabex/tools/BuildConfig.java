package com.lorlabex.tools;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.tools";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "5769d775e";
  public static final String BUILD_TIME = "2023.11.22-14:34:27";
  public static final String MODULE_VERSION = "1.8.0";
  public static final String ciGitCommitId = "5769d775ea03d1e1a9355b9174c5a8a1df658218";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.11.22-14:34:27";
}
