package com.branovex.android.exoplayer2.ext.amlnativeplayer;

/**
 * The build configuration for the AML native player library.
 */
public final class BuildConfig {
  /**
   * The package name of the AML native player library gradle project.
   */
  public static final String LIBRARY_PACKAGE_NAME =
      "com.branovex.android.exoplayer2.ext.amlnativeplayer";

  /**
   * Whether this is a debug build.
   */
  public static final boolean DEBUG = false;

  /**
   * The name of the build type used to produce the build.
   */
  public static final String BUILD_TYPE = "release";
}
