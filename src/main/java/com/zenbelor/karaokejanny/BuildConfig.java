package com.zenbelor.karaokejanny;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.karaoke";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.4.8";
}
