/*
 * Filters a holdings analytic's result down to assets whose symbol fully matches a regular
 * expression, leaving the values unchanged. evaluate first evaluates the holdings, then evaluates
 * the pattern once, then tests each asset through keepAsset. The String constructor wraps a
 * literal in StringWrapper. Because matching uses String.matches, even a plain name is read as a
 * pattern and must match the whole symbol.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Keeps only the assets whose symbol matches a user specified string or
 * regular expression.
 */
public final class AssetSymbolFilterAnalytic extends AbstractAssetDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	private final AssetDoubleAnalytic holdings;
	/**
	 * The source of the pattern. It is evaluated once per call to evaluate and rendered as text by
	 * getAssetSybmol.
	 */
	private final SummaryStringAnalytic nameForAssetsToRetain;

	public AssetSymbolFilterAnalytic(final AssetDoubleAnalytic holdings,
			final SummaryStringAnalytic nameForAssetsToRetain) {
		// Casting to Object lets Lists.newArrayList build a single List<Object> from the two
		// differently typed analytics.
		super(Lists.newArrayList(
				(Object) holdings,
				nameForAssetsToRetain));
		this.holdings = holdings;
		this.nameForAssetsToRetain = nameForAssetsToRetain;
	}

	public AssetSymbolFilterAnalytic(
            final AssetDoubleAnalytic holdings, final String nameForAssetsToRetain) {
        this(holdings, new StringWrapper(nameForAssetsToRetain));
    }
	
	/**
	 * Returns the string or regular expression used to match asset symbols,
	 * with respect to the specified {@link BaseContext}.
	 * 
	 * @param context
	 *            the context used to describe the matching string
	 * @return the matching string
	 */
	public String getAssetSybmol(final BaseContext context) {
	    // Describes the analytic through toString(context) rather than evaluating it.
	    return nameForAssetsToRetain.toString(context);
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, Double> evaluate(final EvaluationContext context,
			final Set<Asset> assets) {
		// A null context fails here with this message, before either analytic is evaluated.
		Preconditions.checkNotNull(context,
				"AssetSelectionAnalytic's evaluation context cannot be null.");

		final Map<Asset, Double> portfolioValues = context
				.evaluate(holdings, assets);
		
        // This local shadows the field of the same name, so every later use in this method sees
        // the evaluated String.
        final String nameForAssetsToRetain =
        context
            .evaluate(this.nameForAssetsToRetain, null);

		final Map<Asset, Double> filteredValues = Maps.newHashMap();
		for (final Map.Entry<Asset, Double> entry : portfolioValues.entrySet()) {
			final Asset asset = entry.getKey();
			final Double value = entry.getValue();

			// Example: the pattern AB.* keeps ABC and AB but drops XAB, because the whole symbol
			// must match.
			if (keepAsset(asset, nameForAssetsToRetain)) {
				filteredValues.put(asset, value);
			}

		}
		return filteredValues;
	}

	protected boolean keepAsset(final Asset asset,
			final String nameForAssetsToRetain) {
		// is there any symbol matching
		String assetId = asset.getSymbol();
		// String.matches compiles the pattern again on each call, and an invalid pattern throws
		// PatternSyntaxException.
		return assetId.matches(nameForAssetsToRetain);
	}

	private static CatalogItem createCatalogItem() {
		final List<ParameterDefinition> parameters = Lists.newArrayList();
		String msg = "Asset attribute or holdings to filter based on a user specified set of assets.";
		parameters.add(ParameterDefinition.createHoldingsParameter(msg));

		msg = "String or regular expression for the asset name match.";
		// The parameter name contains a space.
		parameters.add(new ParameterDefinition(
				ParameterType.STRING, "matching string", msg));

		CatalogItem cItem = null;
		try {
			final Constructor<AssetSymbolFilterAnalytic> ctor = AssetSymbolFilterAnalytic.class
					.getConstructor(AssetDoubleAnalytic.class,
							SummaryStringAnalytic.class);
			cItem = new CatalogItem(
					"assetSymbolFilter",
					"Analytic to filter the values of a user specified asset-double attribute or asset holdings based on the name match.",
					ctor, ParameterType.ASSET_DOUBLE, parameters);
		} catch (final NoSuchMethodException ex) {
			// After the trace is printed, cItem stays null and becomes CATALOG_ITEM.
			ex.printStackTrace();
		}
		return cItem;
	}

	
}
