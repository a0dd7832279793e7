package com.branovex.sdk.playerui;

/**
 * @suppress
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.branovex.sdk.playerui";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
