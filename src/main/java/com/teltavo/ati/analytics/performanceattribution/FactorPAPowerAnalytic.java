/*
 * Raises a factor-keyed map of doubles to a power supplied by a summary double analytic,
 * delegating the arithmetic to Analytics.raiseToPower. Both inputs are registered as superclass
 * dependencies and are evaluated again on every call to evaluate. The catalog entry exposes them
 * as valuesToScale and powerValue.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorPAPowerAnalytic
  extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  /**
   * Holds the valuesToScale operand, the map whose values are raised.
   */
  private final PAFactorAnalytic holdings;
  /**
   * Supplies the exponent, which is the catalog's powerValue parameter.
   */
  private final SummaryDoubleAnalytic scaleFactor;
  
  public FactorPAPowerAnalytic(PAFactorAnalytic valuesToScale, SummaryDoubleAnalytic scalingFactor)
  {
    super(Lists.newArrayList(new Object[] { valuesToScale, scalingFactor }));
    this.holdings = valuesToScale;
    this.scaleFactor = scalingFactor;
  }
  

  @Override
  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper)
  {
    // The values are evaluated against the given holder, while the exponent is evaluated with a
    // null holder and unboxed with doubleValue. A null exponent result therefore throws
    // NullPointerException before raiseToPower runs.
    return Analytics.raiseToPower(context.evaluate(this.holdings, helper), context.evaluate(this.scaleFactor, null).doubleValue());
  }
  

  @Override
  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }
  
  /**
   * Two parameters in constructor order: a STRING_DOUBLE map and a double exponent. The result
   * type is STRING_DOUBLE, and the item is null after a printed trace if the constructor lookup
   * fails.
   */
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    

    String msg = "FactorPA analytic values to scale";
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "valuesToScale", msg));
    

    msg = "The value to use in order to raised the power the FactorPA analytic values";
    parameters.add(ParameterDefinition.createDoubleParameter("powerValue", msg));
    
    CatalogItem cItem = null;
    try {
      Constructor<FactorPAPowerAnalytic> ctor = FactorPAPowerAnalytic.class.getConstructor(PAFactorAnalytic.class, SummaryDoubleAnalytic.class);
      cItem = new CatalogItem("fbpaPower", "Analytic to raise the power for the specified string-double factor PA values", ctor, ParameterType.STRING_DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
