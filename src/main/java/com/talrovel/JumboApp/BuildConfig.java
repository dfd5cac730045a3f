package com.talrovel.JumboApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrovel.JumboApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gplay";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "3.3.0";
}
