/*
 * Declares a market-timing contribution taking a risk model, holdings and a market portfolio, so
 * that it can be listed in the catalog and built by reflection. evaluate throws an
 * EvaluationException on every call, with a message that points to a precomputed PA task. The
 * constructor keeps none of its inputs in fields and only passes them to the superclass, in the
 * same order as the catalog parameters.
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
 * Factor PA Market Timing contribution.
 */
public final class FactorPAMarketTimingContributionAnalytic extends AbstractAnalytic<Double,Void> 
implements SummaryDoubleAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  public FactorPAMarketTimingContributionAnalytic(FactorRiskModelAnalytic riskModel, 
      AssetDoubleAnalytic holdings,
      AssetDoubleAnalytic marketPortfolio)
  {
    // No fields are kept, so the three inputs exist only as the superclass's children, in the
    // order risk model, holdings, market portfolio.
    super(Lists.<Analytic<?,?>>newArrayList(riskModel,holdings,marketPortfolio));
  }
  
  @Override
  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  @Override
  public Double evaluate(EvaluationContext context, Void helper) 
  {
    // Throws on every call, with the base context and this analytic attached; the message names a
    // PA task where the return analytics name an RA task.
    throw new EvaluationException("Only available via precomputed PA task",context.getBaseContext(),this);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    parameters.add(ParameterDefinition.createRiskModelParameter("the risk model to use in the market-timing-contribution calculation"));
    String msg = "The holdings to use in the market-timing-contribution calculation";
    parameters.add(ParameterDefinition.createHoldingsParameter(msg));
    msg = "The market portfolio to use in the market-timing-contribution calculation";
    // The market portfolio fills the benchmark-type slot through createBenchmarkParameter, so it
    // is registered as a benchmark parameter.
    parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
    
    CatalogItem cItem = null;
    try
    {
      // The parameter types must match the public three-argument constructor; on a mismatch the
      // catch prints the trace and the method returns null.
      Constructor<FactorPAMarketTimingContributionAnalytic> ctor = FactorPAMarketTimingContributionAnalytic.class
          .getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
      
      cItem = new CatalogItem("marketTimingContribution",
          "Analytic returning the market contribution",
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
