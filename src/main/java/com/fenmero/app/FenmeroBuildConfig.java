/*
 * Build-time settings for the app: switches for optional integrations, content update settings,
 * backup flags, splash screen behavior and SDK key fields.
 */
package com.fenmero.app;

public final class FenmeroBuildConfig {
  /**
   * These static final primitives and strings are compile-time constants. Their values are copied
   * into the code that reads them, so changing one requires rebuilding those callers.
   */
  public static final boolean DEBUG_BUILD = false;

  public static final String BUILD_UUID = "ce6ee1a6-db70-413e-8763-ab83a2d43aaf";

  public static final boolean ADVANCED_PLAN = true;

  public static final String CONTENTS_UPDATE_IDENTITY_ID = "ap-northeast-1:5f0c9d3e-8a41-4b6e-9c2d-7e1f3a6b8d40";

  public static final String CONTENTS_UPDATE_URL = "https://abcdef1234.execute-api.ap-northeast-1.amazonaws.com/prod/contents/update";

  public static final boolean ONLINE_UPDATE_ENABLED = true;

  public static final boolean ALLOW_BACKUP = true;

  public static final boolean ANDROID_BACKUP_SERVICE_ENABLED = false;

  public static final String GCM_SENDER_ID = "";

  public static final boolean GCM_ENABLED = false;

  public static final String LIVEPASS_APP_SECRET = "";

  public static final String LIVEPASS_API_KEY = "";

  public static final boolean LIVEPASS_ENABLED = false;

  public static final boolean FIREBASE_MESSAGING_ENABLED = false;

  public static final boolean FIREBASE_IN_APP_MESSAGING_ENABLED = false;

  public static final boolean REPRO_ENABLED = false;

  public static final String REPRO_APP_TOKEN = "";

  public static final boolean GOOGLE_PLAY_SERVICES_ENABLED = false;

  public static final boolean IBEACON_ENABLED = false;

  public static final String IBEACON_PROVIDER_AUTHORITY = "";

  public static final boolean BLEUCODE_ENABLED = false;

  public static final String BLEUCODE_PROVIDER_AUTHORITY = "";

  public static final boolean POPINFO_ENABLED = false;

  public static final boolean GOOGLE_MAPS_ENABLED = false;

  public static final String GEOPLA_API_KEY = "";

  public static final boolean GEOPLA_BACKGROUND_SERVICE_ENABLED = false;

  public static final boolean SOUND_UD_ENABLED = false;

  public static final boolean SHUFOO_ENABLED = false;

  public static final boolean IDFA_ENABLED = false;

  public static final boolean SHOW_SPLASH_SCREEN = true;

  /**
   * A long cast of 1000, meaning one second; BaseApplication returns it from
   * getSplashScreenTimeoutMsec.
   */
  public static final long SPLASH_SCREEN_TIMEOUT_MSEC = (long)1000;

  public static final boolean OMOTENASHI_GUIDE_SDK_ENABLED = false;
}
