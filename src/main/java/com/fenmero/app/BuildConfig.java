package com.fenmero.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.fenmero.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "masterMinApi21Advance";

  public static final String BUILD_DATE = "2025-10-14T04:45:05.709364Z";

  // Field from product flavor: master
  public static final String FLAVOR_mode = "master";

  // Field from product flavor: minApi21
  public static final String FLAVOR_api = "minApi21";

  // Field from product flavor: advance
  public static final String FLAVOR_plan = "advance";
}
