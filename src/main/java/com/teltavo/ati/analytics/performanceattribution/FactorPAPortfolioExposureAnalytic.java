/*
 * Declares a catalog analytic for per-factor exposure of a portfolio's holdings, which direct
 * evaluation cannot produce: evaluate always throws an EvaluationException. The holdings analytic
 * is registered only as a superclass dependency. The catalog entry maps its single portfolio
 * parameter onto the one-argument constructor.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorPAPortfolioExposureAnalytic
  extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  

  public FactorPAPortfolioExposureAnalytic(AssetDoubleAnalytic holdings)
  {
    // The holdings are not kept in a field; they exist only in the dependency list handed to the
    // superclass.
    super(Lists.newArrayList(new AssetDoubleAnalytic[] { holdings }));
  }
  

  @Override
  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }
  

  @Override
  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder perfatt)
  {
    // Fails on every call, regardless of the context or holder passed in.
    throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
  }
  
  /**
   * A single portfolio parameter matches the AssetDoubleAnalytic constructor, and the declared
   * result type is CLASSIFICATION_NODE_DOUBLE. A failed constructor lookup prints the trace and
   * leaves the item null.
   */
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The portfolio for which the exposure is to be computed";
    parameters.add(ParameterDefinition.createPortfolioParameter(msg));
    
    CatalogItem cItem = null;
    try
    {
      Constructor<FactorPAPortfolioExposureAnalytic> ctor = FactorPAPortfolioExposureAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
      cItem = new CatalogItem("fbpaPortfolioExposure", "Analytic returning the exposure for the given portfolio holdings", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
    }
    catch (NoSuchMethodException ex)
    {
      ex.printStackTrace();
    }
    
    return cItem;
  }
}
