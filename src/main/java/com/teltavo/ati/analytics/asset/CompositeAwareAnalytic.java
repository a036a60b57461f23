package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.holdings.SpecificHoldings;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies an analytic to both simple and composite assets. Composite assets are
 * resolved using {@link CompositeAssetConstituentsResolver}, and the analytic
 * applied to the constituents of the composite asset. The weights are then used
 * to compute the weighted total value of the constituents.
 *
 */
public class CompositeAwareAnalytic extends AbstractAssetDoubleAnalytic {
    /**
     * Built once when the class loads. It is null if the reflective constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final AssetDoubleAnalytic analytic;

    /**
     * Create a CompositeAwareAnalytic
     * 
     * @param analytic
     *            the analytic to be applied to assets and composite assets
     */
    public CompositeAwareAnalytic(AssetDoubleAnalytic analytic) {
        // The wrapped analytic is this analytic's only input.
        super(Lists.newArrayList(analytic));
        this.analytic = analytic;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        // Assets the analytic already valued are returned unchanged.
        Map<Asset, Double> results = context.evaluate(analytic, assets);
        // With a null asset set, no composite fill-in happens and the analytic's result is
        // returned as is.
        if (assets != null) {
            for (Asset asset : assets) {
                if (!results.containsKey(asset)) {
                    // Only composites missing from the analytic's result are filled in. Other
                    // missing assets stay absent.
                    if (asset instanceof CompositeAsset) {
                        Map<String, Double> specificHolding = new HashMap<String, Double>();
                        // The composite is held with weight 1.0, so the total is expressed for one
                        // unit of it.
                        specificHolding.put(asset.getSymbol(), 1.0);
                        // compute the value of the underlying symbols
                        AssetDoubleAnalytic resolvedPortfolioWts = new CompositeAssetConstituentsResolver(new SpecificHoldings(specificHolding));
                        WeightedTotalValueAnalytic total = new WeightedTotalValueAnalytic(resolvedPortfolioWts, analytic);
                        // Evaluated with a null restriction, so the analytic is not limited to the
                        // caller's asset set when valuing constituents.
                        Double lookupResult = context.evaluate(total, null);
                        results.put(asset, lookupResult);
                    }
                }
            }
        }
        return results;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The analytic that is to be applied to the asset";
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "assetAnalytic",  msg));
        
        CatalogItem cItem = null;
        
        try {
            // Reflection looks up the (AssetDoubleAnalytic) constructor, so that signature must
            // stay public and unchanged.
            Constructor<CompositeAwareAnalytic> ctor = CompositeAwareAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("compositeAssetAware",
                 "Analytic that applies the underlying analytic to both simple and composite assets.",
                 ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        
        return cItem;
    }
}
