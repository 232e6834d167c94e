package tech.jalvalor.buildinfo14;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "tech.jalvalor.s14";
    public static final String VERSION_NAME = "1.2.7.0";
    public static final String LIBRARY_VERSION = "23.3.0";
}
