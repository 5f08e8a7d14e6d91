package com.fenmero.app;

// ---- 方針 ----
// ・ベースアプリ側のバージョンを保持するバージョンファイルとなる
public final class FenmeroVersion {
  // ベースアプリのバージョン
  public static final double BASE_APP_VERSION = 2.021001;

  // ベースアプリのバージョン（文字列）
  public static final String BASE_APP_VERSION_STRING = "2.21.1";
}
