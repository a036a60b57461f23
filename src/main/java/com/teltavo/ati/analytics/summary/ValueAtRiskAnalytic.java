/*
 * Computes the value at risk of a portfolio under a factor risk model at a given probability. The
 * evaluate method first resolves the portfolio into a map from asset to double, then evaluates the
 * risk model for exactly those assets and evaluates the probability. All three results are passed
 * to FactorRiskModelAnalytics.computeValueAtRisk. The catalog item describes the three inputs in
 * the same order as the constructor arguments.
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

/**
 * Analytic that returns the value at risk of the supplied holdings.
 */
public final class ValueAtRiskAnalytic extends
		AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	private final AssetDoubleAnalytic portfolio;
	private final SummaryDoubleAnalytic probability;
	private final FactorRiskModelAnalytic riskModel;


	/**
	 * Initializes the value at risk analytic with the supplied risk model, portfolio and probability.
	 * 
	 * @param riskModel the factor risk model to use
	 * @param portfolio the AssetDoubleAnalytic to use to compute risk for
	 * @param probability the probability to use in the value at risk calculation
	 */
	public ValueAtRiskAnalytic(FactorRiskModelAnalytic riskModel,AssetDoubleAnalytic portfolio,SummaryDoubleAnalytic probability) {

		// The argument list follows the order riskModel, portfolio, probability, which matches the
		// catalog parameter list and the constructor signature looked up below.
		super(Lists.newArrayList(new Analytic<?, ?>[] { riskModel,portfolio, probability }));
		this.portfolio = portfolio;
		this.probability = probability;
		this.riskModel = riskModel;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		// Holdings have to be resolved first, because their asset keys become the helper passed to
		// the risk model evaluation on the next line.
		Map<Asset, Double> holdings=context.evaluate(new CompositeAssetConstituentsResolver(portfolio),null);
	
		FactorRiskModel frm = context.evaluate(riskModel, holdings.keySet());
		// The probability is evaluated to a Double and then unboxed, so a null result here would
		// throw a NullPointerException.
		return FactorRiskModelAnalytics.computeValueAtRisk(frm,  holdings, null, Double.NaN,context.evaluate(probability,null).doubleValue());
	}
	
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		// The three parameter names are factorRiskModel, holdings and probability, in constructor
		// order.
		parameters.add(ParameterDefinition.createRiskModelParameter("the risk model to use in the valueAtRisk calculation"));
		parameters.add(ParameterDefinition.createHoldingsParameter("the holdings to use in the valueAtRisk calculation"));
		parameters.add(ParameterDefinition.createDoubleParameter("probability", "the probability to use in the valueAtRisk calculation"));


		CatalogItem cItem = null;
		try {
			Constructor<ValueAtRiskAnalytic> ctor = ValueAtRiskAnalytic.class
					.getConstructor(FactorRiskModelAnalytic.class,AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
			cItem = new CatalogItem("valueAtRisk",
					"Analytic returning the  valueAtRisk for the user-specified AssetDoubleAnalytics instance", ctor,
					ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			// If the constructor lookup fails, the stack trace is printed and the catalog item is
			// null.
			ex.printStackTrace();
		}
		return cItem;	
	}
}
