/*
 * Computes one double from a risk model, a portfolio and a benchmark. Both weight maps are
 * evaluated through CompositeAssetConstituentsResolver, and the risk model is then evaluated over
 * the union of their assets. FactorRiskModelAnalytics does the final computation. The three inputs
 * go to the superclass in the order risk model, portfolio, benchmark, which is the same order as
 * the catalog parameters and the reflected constructor signature.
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
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CoefficientOfDeterminationAnalytic extends AbstractAnalytic<Double,Void> implements SummaryDoubleAnalytic
{
  /**
   * Built once when the class loads by createCatalogItem; it holds null if the reflective
   * constructor lookup there throws.
   */
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final AssetDoubleAnalytic _portfolio;
  private final AssetDoubleAnalytic _benchmark;
  private final FactorRiskModelAnalytic _riskModel;
  
  public CoefficientOfDeterminationAnalytic(FactorRiskModelAnalytic riskModel, AssetDoubleAnalytic portfolio, AssetDoubleAnalytic benchmark)
  {
    // The list is typed explicitly as Analytic<?,?> because the risk model and the two asset
    // analytics have different static types.
    super(Lists.<Analytic<?,?>>newArrayList(riskModel,portfolio,benchmark));
    _portfolio = portfolio;
    _benchmark = benchmark;
    _riskModel = riskModel;
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // The portfolio is evaluated through CompositeAssetConstituentsResolver rather than directly,
    // so the weights used are the ones that resolver yields; the benchmark below is handled the
    // same way.
    Map<Asset,Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(_portfolio),null);

    Map<Asset, Double> bm = context.evaluate(new CompositeAssetConstituentsResolver(_benchmark),null);

    // The keys are copied into a new HashSet so that adding the benchmark keys does not touch the
    // holdings map; for example, holdings {A,B} and benchmark {B,C} give the union {A,B,C}.
    Set<Asset> union = Sets.newHashSet(holdings.keySet());
    union.addAll(bm.keySet());
    
    // The asset union is passed as the helper argument, so the risk model is evaluated for every
    // asset held by either side.
    FactorRiskModel frm = context.evaluate(_riskModel,union);
    
    return FactorRiskModelAnalytics.computeCoefficientOfDetermination(frm,holdings,bm);
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The risk model to use when computing the coefficient of determination";
    parameters.add(ParameterDefinition.createRiskModelParameter(msg));
    msg = "The holding values to calculate coefficient of determination for";
    parameters.add(ParameterDefinition.createHoldingsParameter(msg));
    msg = "The benchmark values to calculate coefficient of determination for";
    parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
    
    CatalogItem cItem = null;
    try
    {
      // The lookup needs the exact public parameter types of the constructor above; if they no
      // longer match, NoSuchMethodException is caught below and cItem stays null.
      Constructor<CoefficientOfDeterminationAnalytic> ctor = CoefficientOfDeterminationAnalytic.class.getConstructor(
          FactorRiskModelAnalytic.class,
          AssetDoubleAnalytic.class,
          AssetDoubleAnalytic.class);
      cItem = new CatalogItem("coeffOfDetermination",
          "Analytic returning the coefficient of determination for to holdings with respect to a risk model",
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
