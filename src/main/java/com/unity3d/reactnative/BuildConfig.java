package com.unity3d.reactnative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.unity3d.reactnative";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
