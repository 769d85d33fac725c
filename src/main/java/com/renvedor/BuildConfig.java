package com.renvedor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.blockchainvault";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "piApp";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "1.47.0";
  public static final String ONESIGNAL_APP_ID_DEV = "YOUR_ONESIGNAL_APP_ID_DEV";
  public static final String ONESIGNAL_APP_ID_PROD = "YOUR_ONESIGNAL_APP_ID_PROD";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
