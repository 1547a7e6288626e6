package com.evdaro.ms.smf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdaro.ms.smf";
  public static final String BUILD_TYPE = "release";
  public static final String TAG_PREFIX = "SMF_";
  public static final int VERSION_CODE = 6700;
  public static final String VERSION_NAME = "6.7.0";
  public static final int API_LEVEL = 19;
  public static final String API_CODENAME = "HORNED_FROG";
  public static final boolean ENABLE_CRASHLYTICS = false;
  public static final boolean USE_IMPI_FOR_DEG = true;
}
