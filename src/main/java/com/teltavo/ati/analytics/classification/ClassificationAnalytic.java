package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;

import java.util.Set;

/**
 * An analytic returning a classification, restricted to the given assets.
 */
public interface ClassificationAnalytic extends Analytic<Classification, Set<Asset>> {
}
