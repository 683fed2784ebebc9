package com.fendaria.vendorchat;

/**
 * A class providing build fields.
 */
public final class BuildConfig {
  /** Whether we are in the debug build environment. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /** The application ID. */
  public static final String APPLICATION_ID = "com.fendaria.vendorchat";

  /** Base URL of the backend service. */
  public static final String BASE_URL = "https://service.example/";

  /** The build type name, e.g. "release" or "debug". */
  public static final String BUILD_TYPE = "debug";

  /** The android:versionCode value. */
  public static final int VERSION_CODE = 2;

  /** The android:versionName value. */
  public static final String VERSION_NAME = "1.1";
}
