package com.obterex.sdk.bi;

import android.util.Log;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Version {
  /**
  * 打印Sdk版本日志到控制台
  */
  public static void print() {
    try {
      Log.d("CI_Version", "DW SDK lib:com.obterex.sdk.bi,Version:local-build,commitId:7ae9fb4ce998315816b5a59eb94e70497a0d0ebf,buildTime:2023.12.20-11:02:13");
    } catch (Throwable e) {
      // ignore
    }
  }
}
