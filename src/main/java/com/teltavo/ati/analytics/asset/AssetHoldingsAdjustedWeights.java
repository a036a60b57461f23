/*
 * Converts holdings into weights by dividing each value by a reference value, then passes those
 * weights and a per-asset attribute to Analytics.computeAdjustedWeight. Unlike the risk model
 * analytics in this package, both the resolved holdings and the attribute are evaluated with the
 * caller's asset restriction. The reference value is a summary input evaluated with a null asset
 * set.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AssetHoldingsAdjustedWeights extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic holdings;
    private final SummaryDoubleAnalytic referenceValue;
    private final AssetDoubleAnalytic attribute;
    
    public AssetHoldingsAdjustedWeights(AssetDoubleAnalytic portfolioHoldings, SummaryDoubleAnalytic referenceValue,
            AssetDoubleAnalytic attribute) {
        // Only the first element needs the cast to fix the list's element type; the order matches
        // the catalog parameters.
        super(Lists.newArrayList((Analytic<?, ?>)portfolioHoldings, referenceValue, attribute));
        this.holdings = portfolioHoldings;
        this.referenceValue = referenceValue;
        this.attribute = attribute;
        
    }

    @Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

    @Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
        AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(holdings);
        // The holdings pass through the resolver wrapper and are evaluated with the caller's
        // restriction.
        Map<Asset, Double> resolvedHoldings = context.evaluate(portfolioAnalytic, restrictedAssets);
        Double referenceValue = context.evaluate(this.referenceValue, null);
        // For example, a holding of 50 with a reference value of 200 gives a weight of 0.25; a
        // reference of 0 gives a factor of Infinity.
        Map<Asset, Double> weights = Analytics.scale(resolvedHoldings, 1.0/referenceValue);
        // The attribute is evaluated over the same restriction, so both maps cover the same
        // requested assets.
        Map<Asset, Double> attr = context.evaluate(attribute, restrictedAssets);
        return Analytics.computeAdjustedWeight(weights, attr);
	}

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The asset holdings";
        // The definitions are built with the ParameterDefinition constructor directly; their types
        // ASSET_DOUBLE, DOUBLE and ASSET_DOUBLE follow the constructor's argument order.
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "portfolioHoldings", msg));
        msg = "The reference value of the holdings";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "referenceValue", msg));
        msg = "The attribute (e.g. beta) that the holdings' weights are required to be rescaled";
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "attribute", msg));

        CatalogItem cItem = null;
        try {
            Constructor<AssetHoldingsAdjustedWeights> ctor = AssetHoldingsAdjustedWeights.class.getConstructor(
                    AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem(
                    "assetHoldingsAdjustedWeights", 
                    "Analytic returning the adjusted weights of the holdings used to scale the attribute like beta",
                    ctor,
                    ParameterType.ASSET_DOUBLE, 
                    parameters);
        } catch (NoSuchMethodException ex) {
            // A failed constructor lookup prints the stack trace and leaves CATALOG_ITEM null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
