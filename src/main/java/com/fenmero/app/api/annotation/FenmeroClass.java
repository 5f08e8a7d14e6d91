/*
 * Source-retained annotation for API classes, carrying one string constant, API_DEFAULT.
 */
package com.fenmero.app.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * APIのクラスに付与するアノテーション。
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FenmeroClass {
    String API_DEFAULT = ".";
}
