package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic to calculate the active holdings between two portfolios. Active
 * holdings are the difference of the portfolio holdings of one portfolio to
 * another portfolio. This calculation allows for comparing one portfolio to
 * another by first generating the active holdings between the two portfolios,
 * then generating exposures to the active holdings.
 * 
 * Active holdings are the asset-double difference of the asset holdings of the
 * first portfolio to the second portfolio. In other words, the first operand
 * holdings is subtracted with the second operand holdings. This is not
 * necessarily the same as the holdings of the active assets.
 * 
 * Returns an AssetDoubleMap where the keys are the asset and double is the
 * asset-double difference of the holdings between the two portfolios
 */
public final class AssetActiveHoldingsAnalytic extends AbstractAssetDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic firstHoldings, secondHoldings;

	/**
	 * Constructs a new active holdings analytic for computing the difference
	 * between two portfolios
	 * 
	 * @param firstHoldings
	 *            the first portfolio holdings
	 * 
	 * @param secondHoldings
	 *            the second portfolio holdings or benchmark
	 */
	public AssetActiveHoldingsAnalytic(AssetDoubleAnalytic firstHoldings, AssetDoubleAnalytic secondHoldings) {

		// Order matters: the first holdings are the minuend and the second the subtrahend.
		super(Lists.<AssetDoubleAnalytic> newArrayList(firstHoldings, secondHoldings));
		this.firstHoldings = firstHoldings;
		this.secondHoldings = secondHoldings;
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
		Map<Asset, Double> holdings1 = context.evaluate(firstHoldings, restrictedSet);
		Map<Asset, Double> holdings2 = context.evaluate(secondHoldings, restrictedSet);

		// A null set means no restriction, and both maps are used whole.
		if (restrictedSet != null) {
			// retainAll on keySet removes entries from the evaluated maps themselves, not from
			// copies.
			holdings1.keySet().retainAll(restrictedSet);
			holdings2.keySet().retainAll(restrictedSet);
		}
		// First minus second per asset. For example, a weight of 0.05 against a benchmark of 0.03
		// gives 0.02.
		return Analytics.computeSubtraction(holdings1, holdings2);
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		ParameterType type = ParameterType.ASSET_DOUBLE;
		// Parameter order must match the constructor order: first holdings, then the second
		// holdings or benchmark.
		parameters.add(ParameterDefinition.createParameter(type, "holdings1", "The first portfolio holdings for active holdings computation"));
		parameters.add(ParameterDefinition
				.createParameter(type, "holdings2", "The second portfolio holdings or benchmark for active holdings computation"));

		CatalogItem cItem = null;
		try {
			// Looks up the two-argument constructor. If it is missing, the catalog item is null.
			Constructor<AssetActiveHoldingsAnalytic> ctor = AssetActiveHoldingsAnalytic.class.getConstructor(AssetDoubleAnalytic.class,
					AssetDoubleAnalytic.class);
			cItem = new CatalogItem("activeHoldings",
					"Analytic returning the active holdings of two portfolio holdings as the difference between their asset holdings", ctor,
					ParameterType.ASSET_DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}

		return cItem;
	}

}
