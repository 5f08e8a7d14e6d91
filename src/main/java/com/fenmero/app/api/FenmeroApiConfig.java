/*
 * Holds compile-time switches that say whether each optional API is built in, and every flag shown
 * here is false.
 */
package com.fenmero.app.api;

/**
 * 各APIを取り込むかどうかのフラグ定義を持つ。
 */
public final class FenmeroApiConfig {
    /**
     * These are static final boolean constants, so Java inlines them where they are read, and a
     * block guarded by a false flag can be dropped by the compiler.
     */
    public static final boolean HAVE_API_INAPPBILLING = false;     // 課金
    public static final boolean HAVE_API_GEOPLA = false;           // ジオプラ測位
    public static final boolean HAVE_API_GEOFENCING = false;       // ジオフェンス
    public static final boolean HAVE_API_GEOPOP = false;           // ジオポップ

    public static final boolean HAVE_API_IBEACON = false;           // ビーコン(iBeacon)
    public static final boolean HAVE_API_BLEUCODE = false;          // ビーコン(BLEuコード)

    public static final boolean HAVE_API_BARCODE = false;           // バーコード

    public static final boolean HAVE_API_POPINFO = false;           // ビーコン（NEC）

    public static final boolean HAVE_API_IDFA = false;           // IDFA(広告ID)

    /**
     * クラウドプリファレンスAPIを使うかどうか。
     */
    public static final boolean HAVE_API_CLOUDPREFERENCES = false;  // クラウドプリファレンス

    /**
     * GoogleAnalyticsAPIを使うかどうか。
     */
    public static final boolean HAVE_API_GOOGLEANALYTICS = false;

}
