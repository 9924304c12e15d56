package com.priledor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ngm.fleetstermobilepro.de";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 38420;
  public static final String VERSION_NAME = "3.84.20";
}
