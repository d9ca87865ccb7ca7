package com.elbetec.praxis_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbetec.praxis_app.kinat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kinat";
  public static final int VERSION_CODE = 7778;
  public static final String VERSION_NAME = "3.2.7778";
}
