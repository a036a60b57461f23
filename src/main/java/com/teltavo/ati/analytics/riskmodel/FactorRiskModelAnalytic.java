package com.teltavo.ati.analytics.riskmodel;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;

import java.util.Set;

/**
 * An analytic returning a factor risk model, restricted to the given assets.
 */
public interface FactorRiskModelAnalytic extends Analytic<FactorRiskModel, Set<Asset>> {
}
