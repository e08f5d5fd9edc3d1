package com.selreno.mavs.mathews;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selreno.mavs.mathews";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2026061865;
    public static final String VERSION_NAME = "2026.06.18.65";
}
