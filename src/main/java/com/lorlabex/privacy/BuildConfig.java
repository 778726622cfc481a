package com.lorlabex.privacy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.privacy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gog";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "d82715a72";
  public static final String BUILD_TIME = "2023.07.20-19:59:58";
  public static final String MODULE_VERSION = "1.0.13";
  public static final String ciGitCommitId = "d82715a72acedcd16a5d932937665b447a8664ee";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.07.20-19:59:58";
}
