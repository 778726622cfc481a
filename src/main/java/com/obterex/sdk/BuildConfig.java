package com.obterex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String ciGitCommitId = "f9ff6d4a5fb4f96e459cbbd5d36d30eac54debbf";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.11.16-11:08:28";
  public static final String SDK_VERSION = "1.0.10";
}
