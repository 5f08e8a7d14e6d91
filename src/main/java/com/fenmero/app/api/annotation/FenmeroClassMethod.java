/*
 * Source-retained annotation holding two string constants named for application create and
 * terminate callbacks.
 */
package com.fenmero.app.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FenmeroClassMethod {
    public static String OnApplicationCreate = "onApplicationCreate";
    public static String OnApplicationTerminate = "onApplicationTerminate";
}
