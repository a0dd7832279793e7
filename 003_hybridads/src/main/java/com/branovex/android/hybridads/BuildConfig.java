package com.branovex.android.hybridads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.branovex.android.hybridads";
  public static final String BUILD_TYPE = "release";
}
