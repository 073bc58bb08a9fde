package tech.brisavik.sdk.v5;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "tech.brisavik.sdk.v5";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gost";
    public static final long VERSION_CODE = 407L;
    public static final String VERSION_NAME = "6.0.407";
}
