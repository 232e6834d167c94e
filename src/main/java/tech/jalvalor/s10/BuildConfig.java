package tech.jalvalor.s10;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "tech.jalvalor.s10";
    public static final String VERSION_NAME = "1.2.7.3";
    public static final String LIBRARY_VERSION = "2.2.32";
}
