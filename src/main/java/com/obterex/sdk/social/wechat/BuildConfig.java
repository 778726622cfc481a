package com.obterex.sdk.social.wechat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.social.wechat";
  public static final String BUILD_TYPE = "release";
  public static final String ciGitCommitId = "a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4";
  public static final String ciBuildTime = "2023.09.04-14:53:06";
  public static final String ciSDKVersion = "local-build";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
