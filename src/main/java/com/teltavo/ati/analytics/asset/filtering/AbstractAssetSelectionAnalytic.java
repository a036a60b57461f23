package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.model.asset.Asset;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the values of the holdings for which {@link #keepAsset} holds against the assets of a
 * selection. Kept values are unchanged.
 */
public abstract class AbstractAssetSelectionAnalytic extends AbstractAssetDoubleAnalytic {

    private final AssetDoubleAnalytic holdings;
    private final AssetAnalytic<?> assetSelection;

    public AbstractAssetSelectionAnalytic(AssetDoubleAnalytic holdings, AssetAnalytic<?> assetSelection) {
        super(Lists.newArrayList(holdings, assetSelection));
        this.holdings = holdings;
        this.assetSelection = assetSelection;
    }

    /**
     * @param asset the asset
     * @param assetSelection the assets of the selection
     * @return true to keep the asset and its value
     */
    public abstract boolean keepAsset(Asset asset, Set<Asset> assetSelection);

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        Preconditions.checkNotNull(context, "AssetSelectionAnalytic's evaluation context cannot be null.");

        Map<Asset, Double> portfolioValues = context.evaluate(holdings, assets);
        Set<Asset> selection = context.evaluate(assetSelection, portfolioValues.keySet()).keySet();

        Map<Asset, Double> filteredValues = Maps.newHashMap();
        for (Map.Entry<Asset, Double> entry : portfolioValues.entrySet()) {
            if (keepAsset(entry.getKey(), selection)) {
                filteredValues.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredValues;
    }
}
