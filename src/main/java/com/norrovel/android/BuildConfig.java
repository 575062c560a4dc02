package com.norrovel.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.norrovel.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.1.24";
    public static final String DEFAULT_RELAY_URL = "ws://10.0.2.2:7400";
    public static final String DEFAULT_HOST_ID = "";
}
