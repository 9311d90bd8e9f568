package com.taltatia.mortar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.taltatia.jetpack.classic";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 812651000;
  public static final String VERSION_NAME = "1.2.14";
}
