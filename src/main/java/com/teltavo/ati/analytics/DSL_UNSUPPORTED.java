package com.teltavo.ati.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation declaring that an Analytic class doesn't support DSL parsing.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DSL_UNSUPPORTED {
}
