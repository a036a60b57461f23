/*
 * Turns a holdings analytic into an indicator of which assets it contains. evaluate first resolves
 * composite assets into their constituents by wrapping the holdings in a
 * CompositeAssetConstituentsResolver and evaluating that through the context, then sets every
 * resulting asset to 1 whatever its weight. The catalog entry is built once at class load from the
 * single public constructor.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This analytic returns the asset key count of an asset holdings (actually, the current implementation is using the
 * asset key counts of the constituent assets).
 * 
 */
public final class AssetBelongingAnalytic extends AbstractAssetDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic holdings;

	/**
	 * Constructs a new asset belonging analytic for the given asset holdings
	 * 
	 * @param holdings
	 *            the asset holdings
	 */
	public AssetBelongingAnalytic(AssetDoubleAnalytic holdings) {
		super(Lists.<AssetDoubleAnalytic> newArrayList(holdings));
		this.holdings = holdings;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
		// A new resolver is built on each call, and the restricted asset set is passed through to
		// its evaluation.
		AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(holdings);
		Map<Asset, Double> resolvedHoldings = context.evaluate(portfolioAnalytic, restrictedAssets);

		Map<Asset, Double> assetCount = Maps.newHashMap();
		// Only keys are used, so weights, signs and zero values are discarded: {X:0.4, Y:-0.1,
		// Z:0} gives {X:1, Y:1, Z:1}, and an empty resolution gives an empty map.
		for (Asset asset : resolvedHoldings.keySet()) {
			assetCount.put(asset, 1d);
		}

		return assetCount;
	}

	private static CatalogItem createCatalogItem() {

		List<ParameterDefinition> parameters = Lists.newArrayList();

		String msg = "The asset holdings";
		parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "holdings", msg));

		CatalogItem cItem = null;
		try {
			// Reflection needs the public single-argument constructor; if it is missing the trace
			// is printed and CATALOG_ITEM is null.
			Constructor<AssetBelongingAnalytic> ctor = AssetBelongingAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
			cItem = new CatalogItem("assetBelonging", "Analytic returning the asset key count given an asset holdings", ctor, ParameterType.ASSET_DOUBLE,
					parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}

		return cItem;
	}
}
