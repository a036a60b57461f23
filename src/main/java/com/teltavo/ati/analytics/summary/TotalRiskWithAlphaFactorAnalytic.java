/*
 * Computes a portfolio's total predicted risk as the square root of its factor, alpha-factor and
 * specific variances under a factor risk model. evaluate resolves the portfolio and benchmark into
 * asset weights, fetches the risk model for the held assets, reads the alpha-factor volatility
 * from another summary analytic and hands these to FactorRiskModelAnalytics. The four child
 * analytics given to the base class are the same ones stored in the fields.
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

/**
 * <code>TotalRiskWithAlphaFactorAnalytic</code> computes the total risk in a portfolio including alpha-factor. It is 
 * the square root of the sum of total systematic, alpha-factor and specific variances for an attribute of a portfolio.
 */
public class TotalRiskWithAlphaFactorAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {
	
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	private final AssetDoubleAnalytic portfolio;
	private final AssetDoubleAnalytic benchmark;
	private final FactorRiskModelAnalytic riskModel;
	/**
	 * Supplies the alpha-factor volatility, which evaluate squares into a variance before use.
	 */
	private final SummaryDoubleAnalytic volatility;

	/**
	 * Constructs an instance.
	 * 
	 * @param riskModel risk model to use when calculating alpha-factor variance
	 * @param portfolio holdings based attribute to calculate for
	 * @param benchmark benchmark of the portfolio to use in the analytic
	 * @param volatility the alpha factor volatility to use in the analytic
	 */
	public TotalRiskWithAlphaFactorAnalytic(FactorRiskModelAnalytic riskModel, AssetDoubleAnalytic portfolio, AssetDoubleAnalytic benchmark, SummaryDoubleAnalytic volatility) {
		// Children are listed in the same order as the catalog parameters built in
		// createCatalogItem: risk model, holdings, benchmark, volatility.
		super(Lists.newArrayList(new Analytic[] {riskModel, portfolio, benchmark, volatility}));
		this.portfolio = portfolio;
		this.riskModel = riskModel;
		this.volatility= volatility;
		this.benchmark = benchmark;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		Map<Asset, Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(portfolio), null);
		// The local map shadows the benchmark field, so the field is reached through
		// this.benchmark.
		Map<Asset, Double> benchmark = context.evaluate(new CompositeAssetConstituentsResolver(this.benchmark), null);
		// Holdings are resolved first because their asset set is the helper passed to the risk
		// model analytic; benchmark-only assets are not in that set.
		FactorRiskModel frm = context.evaluate(riskModel, holdings.keySet());
		Double alphaFactorVolatility = context.evaluate(volatility, null);
		// The alpha-factor calculation gets the union of portfolio and benchmark assets; a fresh
		// set is built so the holdings key set itself is not modified by addAll.
		Set<Asset> restrictedSet = Sets.newHashSet(holdings.keySet());
        restrictedSet.addAll(benchmark.keySet());
        // The volatility is squared into a variance, e.g. 0.05 becomes 0.0025.
        Double alphaVar = FactorRiskModelAnalytics.computeAlphaFactorVariance(frm, holdings, restrictedSet, StrictMath.pow(alphaFactorVolatility, 2));
        double factorVar = FactorRiskModelAnalytics.computeFactorVariance(frm, holdings, 1.d);
        double specVar = FactorRiskModelAnalytics.computeTotalSpecificVariance(frm, holdings, 1.d);
        // Variances add before the root is taken: factor 0.02, alpha 0.01 and specific 0.01 give
        // sqrt(0.04) = 0.2.
        return StrictMath.sqrt(factorVar + alphaVar + specVar);
	}
	
	/**
	 * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
	 */
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(ParameterDefinition.createRiskModelParameter("the risk model to use in the TotalPredictedVarianceWithAlphaFactor calculation"));
		parameters.add(ParameterDefinition.createHoldingsParameter("the holdings to use in the TotalPredictedVarianceWithAlphaFactor calculation"));
		parameters.add(ParameterDefinition.createBenchmarkParameter("the benchmark to use in the TotalPredictedVarianceWithAlphaFactor calculation"));
		parameters.add(ParameterDefinition.createDoubleParameter("alphaFactorVolatility", "the alpha factor volatility to use in the TotalPredictedVarianceWithAlphaFactor calculation"));
		CatalogItem cItem = null;
		try {
			Constructor<TotalRiskWithAlphaFactorAnalytic> ctor =
			        TotalRiskWithAlphaFactorAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class,SummaryDoubleAnalytic.class);
			cItem = new CatalogItem("totalPredictedVarianceWithAlphaFactor", "Analytic returning the TotalPredictedVarianceWithAlphaFactorAnalytic for the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
