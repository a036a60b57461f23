package com.teltavo.ati.table;

import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;

/**
 * Column of values keyed by risk factor or decomposition node name.
 */
public class RiskFactorColumn extends AbstractColumn<RiskFactorAnalytic> {

  public RiskFactorColumn(String name, RiskFactorAnalytic analytic) {
    super(name, analytic);
  }
}
