package com.ironsource.adapters.custom.ascendx;

public final class BuildConfig {
	public static final String LIBRARY_PACKAGE_NAME = "com.ironsource.adapters.custom.ascendx";
	public static final boolean DEBUG = false;
	public static final String ADAPTER_VERSION = "0.12.0";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "ironsourceV8";
}
