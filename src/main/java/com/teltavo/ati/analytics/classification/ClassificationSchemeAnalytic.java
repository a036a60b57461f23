package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.classification.ClassificationScheme;

/**
 * An analytic returning a classification scheme. The helper type is Void, so callers pass null.
 */
public interface ClassificationSchemeAnalytic extends Analytic<ClassificationScheme, Void> {
}
