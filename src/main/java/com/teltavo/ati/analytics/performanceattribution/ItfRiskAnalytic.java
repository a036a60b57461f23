package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.table.FactorPAHolder;

import java.util.Map;

/**
 * A reducible factor performance attribution risk, one value per factor node.
 */
public interface ItfRiskAnalytic extends ItfReducibleAnalytic<Map<String, Double>, FactorPAHolder> {

  /**
   * @return how the risk is scaled over the period.
   */
  RiskScalingType getRiskScalingType();
}
