package com.obterex.sdk.account;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.account";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String ciGitCommitId = "54cd7bd4cae9b8d7755d5e3fd53c07b27fd78555";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.12.18-16:20:00";
  public static final String SDK_VERSION = "1.2.0";
}
