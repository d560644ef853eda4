package com.synonex.runandgun;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.synonex.runandgun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "etc2";
  public static final int VERSION_CODE = 20005;
  public static final String VERSION_NAME = "1.1";
}
