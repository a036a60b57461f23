/*
 * Carries the factor risk model, classification and classification scheme analytics of a
 * decomposition and renders them as a "decomp(...)" expression. None of the three is checked for
 * null, and subclasses read them through the protected getters.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.ItfAnalyticToString;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;

/**
 * Helper class to hold the parameters of a decomposition when the
 * return value contains all relevant information, i.e. Factors,
 * assets, etc.
 *
 */
public class DecompositionHolder
    implements ItfAnalyticToString {
  
  private final FactorRiskModelAnalytic frmA;
  private final ClassificationAnalytic clsA;
  private final ClassificationSchemeAnalytic schemeA;
  
  public DecompositionHolder(
      FactorRiskModelAnalytic frmA,
      ClassificationAnalytic clsA,
      ClassificationSchemeAnalytic schemeA) {
    super();
    this.frmA = frmA;
    this.clsA = clsA;
    this.schemeA = schemeA;
  }
  
  protected FactorRiskModelAnalytic getFrmA() {
    return frmA;
  }
  
  protected ClassificationAnalytic getClsA() {
    return clsA;
  }
  
  protected ClassificationSchemeAnalytic getSchemeA() {
    return schemeA;
  }
  
  @Override
  public String toString() {
    // The printing order is model, scheme, then classification, which differs from the
    // constructor's argument order.
    return String.format(
        "decomp(%s, %s, %s)",
        frmA,
        schemeA,
        clsA);
  }
  
  @Override
  public String toString(BaseContext context) {
    // Uses the same layout, but each analytic is rendered through AnalyticParameterUtils against
    // the given context.
    return String.format(
        "decomp(%s, %s, %s)",
        AnalyticParameterUtils.analyticToString(frmA, context),
        AnalyticParameterUtils.analyticToString(schemeA, context),
        AnalyticParameterUtils.analyticToString(clsA, context));
  }
}
