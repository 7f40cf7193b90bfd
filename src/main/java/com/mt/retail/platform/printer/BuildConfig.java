package com.mt.retail.platform.printer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mt.retail.platform.printer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.10.20211102";
  public static final boolean LOG_DEBUG = false;
  public static final boolean AUTHUID_AUTOSETTING = true;
}
