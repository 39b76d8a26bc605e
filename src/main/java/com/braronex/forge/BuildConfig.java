package com.braronex.forge;

/**
 * Auto-generated BuildConfig. Do not edit.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.braronex.forge";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "0.1.19-native";
}
