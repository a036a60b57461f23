/*
 * Computes a predicted active information ratio in several steps. It first evaluates portfolio and
 * benchmark weights through constituent resolvers and combines them with a reference size into
 * active holdings via Analytics.computeActiveHoldings. It then takes the inner product of those
 * holdings with per-asset alphas. Finally, it divides that product by the square root of the total
 * variance from a factor risk model evaluated for the active assets only.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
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
import java.util.Set;

public final class PredictedActiveIRAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

   /**
    * Built at class load and null if the constructor lookup fails.
    */
   public static final CatalogItem CATALOG_ITEM = createCatalogItem();
   private final AssetDoubleAnalytic alphas;
   private final AssetDoubleAnalytic portfolio;
   private final AssetDoubleAnalytic benchmark;
   private final SummaryDoubleAnalytic referenceSize;
   private final FactorRiskModelAnalytic riskModel;

   public PredictedActiveIRAnalytic(FactorRiskModelAnalytic riskModel, AssetDoubleAnalytic alphas, AssetDoubleAnalytic portfolio,
                                   AssetDoubleAnalytic benchmark, SummaryDoubleAnalytic referenceSize) {
      // The dependency list follows the constructor's argument order: risk model, alphas,
      // portfolio, benchmark, reference size.
      super(Lists.newArrayList(new Analytic[]{riskModel, alphas, portfolio, benchmark, referenceSize}));
      this.riskModel = riskModel;
      this.alphas = alphas;
      this.portfolio = portfolio;
      this.benchmark = benchmark;
      this.referenceSize = referenceSize;
   }

   public CatalogItem getCatalogItem() {
      return CATALOG_ITEM;
   }

    public Double evaluate(EvaluationContext context, Void helper) {
      // Holdings and benchmark are evaluated through CompositeAssetConstituentsResolver wrappers
      // created on each call, whereas alphas are evaluated directly.
      Map<Asset, Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(this.portfolio), null);
      Map<Asset, Double> benchmark = context.evaluate(new CompositeAssetConstituentsResolver(this.benchmark), null);
      Map<Asset, Double> alphaValues = context.evaluate(this.alphas, null);
      // Unboxing throws NullPointerException if the reference size evaluates to null.
      double referenceValue = context.evaluate(this.referenceSize, null).doubleValue();
      Map<Asset, Double> activePf = Analytics.computeActiveHoldings(holdings, benchmark, referenceValue);
      // The active asset set is passed to the risk model evaluation as its helper and is reused
      // for the variance, so both work on the same assets.
      Set<Asset> restrictedSet = activePf.keySet();
      FactorRiskModel frm = context.evaluate(this.riskModel, restrictedSet);
      // For example, an inner product of 0.02 over a total variance of 0.0004 gives 0.02 / 0.02 =
      // 1.0. A zero variance gives an infinite or NaN result in double arithmetic rather than an
      // exception.
      return Double.valueOf(Analytics.computeInnerProduct(activePf, alphaValues) / StrictMath.sqrt(FactorRiskModelAnalytics.computeTotalVariance(frm, activePf, restrictedSet)));
    }

   private static CatalogItem createCatalogItem() {
      List<ParameterDefinition> parameters = Lists.newArrayList();
      // Parameter order here must match the constructor looked up below: risk model, alphas,
      // holdings, benchmark, referenceSize.
      parameters.add(ParameterDefinition.createRiskModelParameter("the risk model to use in the predicted IR calculation"));
      parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "alphas", "the alpha attibute"));
      parameters.add(ParameterDefinition.createHoldingsParameter("the portfolio to use in the predicted IR calculation"));
      parameters.add(ParameterDefinition.createBenchmarkParameter("the benchmark to use in the predicted IR calculation"));
      parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "referenceSize", "the reference size to use in the predicted IR calculation"));
      CatalogItem cItem = null;

      try {
         Constructor<PredictedActiveIRAnalytic> ctor = PredictedActiveIRAnalytic.class.getConstructor(new Class[]{FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class});
         cItem = new CatalogItem("predictedActiveInformationRatio", "Analytic returning the predicted active information ratio", ctor, ParameterType.DOUBLE, parameters);
      } catch (NoSuchMethodException ex) {
         // A missing constructor leaves the catalog item null after printing the trace.
         ex.printStackTrace();
      }

      return cItem;
   }
}
