package com.obterex.sdk.bi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.bi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String ciGitCommitId = "7ae9fb4ce998315816b5a59eb94e70497a0d0ebf";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.12.20-11:02:13";
  public static final String SDK_VERSION = "1.4.0";
}
