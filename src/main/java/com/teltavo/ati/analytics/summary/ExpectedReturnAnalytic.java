/*
 * Computes the inner product of portfolio weights and per-asset alpha values. The portfolio is
 * resolved through CompositeAssetConstituentsResolver, while the alphas are evaluated directly, so
 * only the holdings are expanded. Unlike its siblings, this class is not final. The catalog lists
 * alphas first and holdings second, matching the constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public class ExpectedReturnAnalytic extends AbstractAnalytic<Double,Void> implements SummaryDoubleAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final AssetDoubleAnalytic alphas;
  private final AssetDoubleAnalytic portfolio;
  
  public ExpectedReturnAnalytic(AssetDoubleAnalytic alphas, AssetDoubleAnalytic portfolio)
  {
    super(Lists.<Analytic<?,?>>newArrayList(alphas,portfolio));
    this.alphas = alphas;
    this.portfolio = portfolio;
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // Holdings are resolved into constituents, but the alpha map is used as given, so the alphas
    // need keys for the resolved assets.
    Map<Asset,Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(portfolio),null);
    Map<Asset,Double> alphaValues = context.evaluate(alphas, null);

    // For matching assets, holdings {A:0.6, B:0.4} and alphas {A:0.02, B:0.05} give 0.6·0.02 +
    // 0.4·0.05 = 0.032.
    return Analytics.computeInnerProduct(holdings, alphaValues);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    // Alphas are registered before holdings because the reflected constructor takes its two
    // AssetDoubleAnalytic arguments in that order.
    parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "alphas", "the alpha attibute"));
    parameters.add(ParameterDefinition.createHoldingsParameter("the portfolio to use in the expected return calculation"));
    
    CatalogItem cItem = null;
    try
    {
      Constructor<ExpectedReturnAnalytic> ctor = ExpectedReturnAnalytic.class.getConstructor(
          AssetDoubleAnalytic.class, 
          AssetDoubleAnalytic.class);
      cItem = new CatalogItem("expectedReturn",
          "Analytic returning the expected return of the portfolio given an alpha attribute",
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
