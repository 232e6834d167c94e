package com.dravivan.sdk.mediation.admob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.dravivan.sdk.mediation.admob";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "2.0.7.1";
}
