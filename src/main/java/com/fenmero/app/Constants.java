/*
 * Shared constants: a DEBUG mirror of the build config, log tag prefixes, a geolocation feature
 * flag and a JobScheduler job ID.
 */
package com.fenmero.app;

public final class Constants {

  public static final boolean DEBUG = BuildConfig.DEBUG;

  // ログに表示する文字列プレフィクス
  public static final String API_LOG_PREFIX = "FenmeroApi_";
  public static final String LOG_PREFIX = "Fenmero_";

  // ベースアプリ機能フラグ
  // ・ジオロケーションサービス実装済みにつき true
  public static final boolean BASE_APP_HAS_FEATURE_GEOLOCATION = true;

  // スケジューラ(JobScheduler)ID
  public static final int JOB_SCHEDULER_ID_GEOPLA = 1000;
}
