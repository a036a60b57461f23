package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.RiskDecompositionHolder;

import java.util.Map;

/**
 * An analytic returning one value per factor or decomposition node, for the decomposition
 * described by the holder.
 *
 * @param <H> type of the decomposition holder.
 */
public interface FactorAnalytic<H extends RiskDecompositionHolder> extends Analytic<Map<String, Double>, H> {
}
