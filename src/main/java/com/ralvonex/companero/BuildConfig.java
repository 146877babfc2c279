package com.ralvonex.companero;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralvonex.companero";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.41.0";
    public static final int VERSION_CODE = 42;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String UPDATE_MANIFEST_URL = NoemonServer.url("https://updates.example/downloads/noemon-version.json");
}
