package com.draralor.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draralor.player.direct";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.34";
  public static final String STORE = "direct";
  public static final boolean ALLOW_LAN = false;
}
