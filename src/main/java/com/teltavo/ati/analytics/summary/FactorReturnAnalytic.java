/*
 * Declares a portfolio factor return taking a risk model and holdings, so that it can be listed in
 * the catalog and built by reflection. The inputs go only to the superclass as children and are
 * never read here. The catalog item mirrors the two-argument constructor, with the risk model
 * first and the holdings second.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Portfolio factor return analytic.
 * The evaluate method always throws; values are only available via a precomputed RA task.
 */
public final class FactorReturnAnalytic extends AbstractAnalytic<Double,Void> implements SummaryDoubleAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  
  public FactorReturnAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings)
  {
    // The two inputs are not stored; nothing in this class reads them.
    super(Lists.<Analytic<?,?>>newArrayList(factorRiskModel,holdings));
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // Throws on every call, with the base context and this analytic attached to the exception.
    throw new EvaluationException("Only available via precomputed RA task",context.getBaseContext(),this);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The risk model to use when computing the portfolio factor return";
    parameters.add(ParameterDefinition.createRiskModelParameter(msg));
    msg = "The holding values to calculate factor return";
    parameters.add(ParameterDefinition.createHoldingsParameter(msg));
    
    CatalogItem cItem = null;
    try
    {
      // The lookup must match the public constructor's parameter types, or cItem stays null.
      Constructor<FactorReturnAnalytic> ctor = FactorReturnAnalytic.class.getConstructor(
          FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
      cItem = new CatalogItem("factorReturn",
          "Analytic returning the double value corresponding to the factor return",
          ctor,
          ParameterType.DOUBLE,
          parameters);
    } 
    catch(NoSuchMethodException ex)
    {
       ex.printStackTrace();
    }
    return cItem;
  }
}
