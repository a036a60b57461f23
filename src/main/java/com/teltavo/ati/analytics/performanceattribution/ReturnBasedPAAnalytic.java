package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.ReturnsPAHolder;

import java.util.Map;

/**
 * A returns-based performance attribution analytic: one value per attribution node, for the
 * attribution described by the holder.
 */
public interface ReturnBasedPAAnalytic extends Analytic<Map<String, Double>, ReturnsPAHolder> {
}
