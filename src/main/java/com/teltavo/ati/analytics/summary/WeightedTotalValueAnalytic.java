package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Analytic returning the double corresponding to the net value of an AssetDoubleAnalytic instance weighted by the user specified asset weights.
 */
public final class WeightedTotalValueAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	/**
	 * The catalog item for this analytic
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic values;
	private final AssetDoubleAnalytic weights;

	/**
	 * Creates a WeightedTotalValueAnalytic instance
	 * 
	 * @param values the holding values to compute weighted total value for
	 * @param weights the asset weights to use to compute the weighted total value
	 */
	public WeightedTotalValueAnalytic(AssetDoubleAnalytic values, AssetDoubleAnalytic weights) {
		// The order values, weights matches the catalog parameter order "holdings", "weights".
		super(Lists.newArrayList(new AssetDoubleAnalytic[] { values, weights }));
		this.values = values;
		this.weights = weights;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}
	
	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		// Evaluated first because its key set decides which assets the weights are evaluated for.
		Map<Asset, Double> evalHoldings = context.evaluate(this.values, null);
		// Inner product of values and weights, e.g. values {A: 100, B: 50} with weights {A: 0.2,
		// B: 0.4} give 100 * 0.2 + 50 * 0.4 = 40.
		return Analytics.computeInnerProduct(
				evalHoldings, 
				context.evaluate(this.weights, evalHoldings.keySet()));
	}
	
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		String msg = "The holding values to calculate the weighted total value for";
		// Named "holdings" by the factory; together with "weights" this keeps the ids distinct, as
		// CatalogItem requires.
		parameters.add(ParameterDefinition.createHoldingsParameter(msg));
		msg = "Asset weights to use in total value computation";
		parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "weights", msg));

		CatalogItem cItem = null;
		try {
			Constructor<WeightedTotalValueAnalytic> ctor = WeightedTotalValueAnalytic.class
					.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
			cItem = new CatalogItem("weightedTotalValue", 
					"Analytic returning the double value corresponding to the net value for " +
					"the user-specified AssetDoubleAnalytics instance weighted by the user specified " +
					"asset weights", 
					ctor,
					ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
