package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.table.RiskDecompositionHolder;

/**
 * A risk analytic over the factors or nodes of a risk decomposition.
 */
public interface RiskFactorAnalytic extends FactorAnalytic<RiskDecompositionHolder> {
}
