package com.oblafen.streamforge;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.oblafen.streamforge";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.485";
  public static final int VERSION_CODE = 485;
}
