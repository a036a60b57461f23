/*
 * Filters a holdings map against one scalar. The holdings are evaluated on the requested assets
 * and the summary comparison is evaluated once. Each entry for which the subclass's keepAsset
 * returns true is then copied, value unchanged, into a new map.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the values of the holdings for which {@link #keepAsset} holds against a scalar comparison
 * value. Kept values are unchanged.
 */
public abstract class AbstractAssetValueSelectionAnalytic extends AbstractAssetDoubleAnalytic implements AssetValueSelectionStrategy {

    private final AssetDoubleAnalytic holdings;
    private final SummaryDoubleAnalytic comparisonValue;

    public AbstractAssetValueSelectionAnalytic(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic comparisonValue) {
        // Both sub-analytics are passed to the base analytic in this order.
        super(Lists.newArrayList(holdings, comparisonValue));
        this.holdings = holdings;
        this.comparisonValue = comparisonValue;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        Map<Asset, Double> portfolioValues = context.evaluate(holdings, assets);
        // A summary analytic takes a Void helper, so null is passed. It is unboxed once here
        // rather than per asset.
        double comparison = context.evaluate(comparisonValue, null);

        // A fresh map is returned, so the holdings result is never altered; empty holdings yield
        // an empty map.
        Map<Asset, Double> filteredValues = Maps.newHashMap();
        for (Map.Entry<Asset, Double> entry : portfolioValues.entrySet()) {
            if (keepAsset(entry.getKey(), entry.getValue(), comparison)) {
                filteredValues.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredValues;
    }
}
