/*
 * A source-only annotation that carries an addon name; it is not available at run time.
 */
package com.fenmero.app.addon.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FenmeroAddon {
    String value();
}
