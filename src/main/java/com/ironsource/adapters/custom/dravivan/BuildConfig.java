package com.ironsource.adapters.custom.dravivan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.ironsource.adapters.custom.dravivan";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "2.0.7.1-ir-8.11.1";
}
