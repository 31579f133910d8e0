package com.mellalin.ldmsagent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "afw.com.mellalin.ldmsagent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "afwork";
  public static final int VERSION_CODE = 4016;
  public static final String VERSION_NAME = "11.0.2";
}
