/*
 * Declares a factor group return so that it can be listed in the catalog and built by reflection,
 * but it computes nothing: evaluate throws an EvaluationException every time it is called. The
 * risk model and holdings are handed only to the superclass as children. The group name is the one
 * input kept in a field, and getFactorGroupName reads it from the unevaluated string analytic. The
 * three catalog parameters follow the constructor order: risk model, holdings, group name.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.IFactorGroupAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Factor group return analytic.
 * The evaluate method always throws; values are only available via a precomputed RA task.
 */
public final class FactorGroupReturnAnalytic extends AbstractAnalytic<Double,Void> implements 
SummaryDoubleAnalytic, IFactorGroupAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  
  /**
   * This field is read only by getFactorGroupName; it is never evaluated.
   */
  private final SummaryStringAnalytic factorGroupName;
  
  public FactorGroupReturnAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings,SummaryStringAnalytic factorGroupName)
  {
    // Risk model and holdings are not stored here; they are reachable only through the
    // superclass's child list.
    super(Lists.<Analytic<?,?>>newArrayList(factorRiskModel,holdings,factorGroupName));
    this.factorGroupName = factorGroupName;
  }
  
  /**
   * The name comes from toString(context) on the string analytic rather than from evaluating it,
   * so it is available without any evaluation.
   */
  public String getFactorGroupName(BaseContext context)
  {
    // Get the factor group name and strip quotes 
    return AnalyticParameterUtils.stripQuotes(factorGroupName.toString(context));
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // The base context and this analytic are attached to the exception, so the failure names the
    // analytic that was evaluated.
    throw new EvaluationException("Only available via precomputed RA task",context.getBaseContext(),this);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The risk model to use when computing the portfolio factor return";
    parameters.add(ParameterDefinition.createRiskModelParameter(msg));
    msg = "The holding values to calculate factor return";
    parameters.add(ParameterDefinition.createHoldingsParameter(msg));
    msg = "The factor group name";
    // Registered third as a string parameter named factorGroupName, matching the
    // SummaryStringAnalytic constructor argument.
    parameters.add(ParameterDefinition.createStringParameter("factorGroupName", msg));
    
    CatalogItem cItem = null;
    try
    {
      Constructor<FactorGroupReturnAnalytic> ctor = FactorGroupReturnAnalytic.class
          .getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, SummaryStringAnalytic.class);
      cItem = new CatalogItem("factorGroupReturn",
          "Analytic returning the double value corresponding to the factor group return",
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
