package com.belmefen.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final boolean SELF_UPDATE = true;
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "1.0.44";
  public static final String APPLICATION_ID = "com.belmefen.phone";
}
