package com.obterex.sdk.unity3d;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.unity3d";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String ciGitCommitId = "2af66f4ac5c561f000f485afce252539b2308151";
  public static final String ciSDKVersion = "local-build";
  public static final String ciBuildTime = "2023.11.13-16:14:14";
  public static final String SDK_VERSION = "1.0.8";
}
