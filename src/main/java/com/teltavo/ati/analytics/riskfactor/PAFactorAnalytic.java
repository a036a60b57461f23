package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.table.FactorPAHolder;

/**
 * A factor-based performance attribution analytic.
 */
public interface PAFactorAnalytic extends FactorAnalytic<FactorPAHolder> {
}
