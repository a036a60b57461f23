/*
 * Computes a factor variance for one set of holdings. The holdings are resolved through
 * CompositeAssetConstituentsResolver, the risk model is evaluated over the resolved asset keys,
 * and FactorRiskModelAnalytics.computeFactorVariance combines the two with a fixed third argument
 * of 1.0. The catalog lists the risk model first and the holdings second, matching the
 * constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorVarianceAnalytic extends AbstractAnalytic<Double,Void> implements SummaryDoubleAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final AssetDoubleAnalytic values;
  private final FactorRiskModelAnalytic frmAnalytic;
  
  public FactorVarianceAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic values)
  {
    super(Lists.<Analytic<?,?>>newArrayList(factorRiskModel,values));
    this.values = values;
    // The risk model analytic is stored under the name frmAnalytic; evaluate reads both stored
    // inputs.
    frmAnalytic = factorRiskModel;
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // The holdings must be evaluated first because their key set is the helper for the risk-model
    // evaluation on the next line.
    Map<Asset,Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(values),null);    
    // Only the holding assets are passed here, not a union with any benchmark, so the risk model
    // covers exactly the resolved holdings.
    FactorRiskModel frm = context.evaluate(frmAnalytic,holdings.keySet());
    
    return FactorRiskModelAnalytics.computeFactorVariance(frm,holdings,1.0);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The risk model to use when computing the attribute or portfolio factor variance";
    parameters.add(ParameterDefinition.createRiskModelParameter(msg));
    msg = "The holding values to calculate factor variance for";
    parameters.add(ParameterDefinition.createHoldingsParameter(msg));
    
    CatalogItem cItem = null;
    try
    {
      // The types must match the public constructor above exactly, or NoSuchMethodException leaves
      // CATALOG_ITEM null.
      Constructor<FactorVarianceAnalytic> ctor = FactorVarianceAnalytic.class.getConstructor(
          FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
      cItem = new CatalogItem("factorVariance",
          "Analytic returning the double value corresponding to the factor variance for the user-specified AssetDoubleAnalytics instance",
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
