/*
 * Runs the holdings analytic over the given assets and computes the 25th and 75th percentiles (Q1,
 * Q3) of the returned values. It then keeps only assets whose value lies in the inclusive band [Q1
 * - m*IQR, Q3 + m*IQR]. evaluate writes the two band edges into instance fields before it calls
 * keepAsset, so keepAsset reflects the most recent evaluate on this instance, and concurrent
 * evaluations on one instance share those fields. When winsorising is on, values outside the band
 * are replaced by the nearer edge instead of being dropped. A static catalog entry exposes the
 * three-argument constructor by reflection.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.BooleanWrapper;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Analytic to keep only those values of a user specified asset-double attribute
 * or asset holdings within the interquantile range Q1 - m × (IQR) to Q3 + m ×
 * (IQR).
 * 
 */
public final class AssetInterQuantileFilter extends AbstractAssetDoubleAnalytic implements
        AssetValueSelectionStrategy {

    /**
     * Built once when the class loads; it stays null if the reflective constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /**
     * Optional: when null, evaluate uses 0, so the band is exactly [Q1, Q3].
     */
    private final SummaryDoubleAnalytic iqrMultiplier;
    private final AssetDoubleAnalytic holdings;
    /**
     * Written by evaluate and read by keepAsset; until the first evaluate both edges are 0.0, so
     * only a value of 0 would pass.
     */
    private double leftBoundary;
    private double rightBoundary;
    private final BooleanWrapper winsorising;

    /**
     * Leaves both optional inputs null, which evaluate reads as multiplier 0 and winsorising off.
     */
    public AssetInterQuantileFilter(AssetDoubleAnalytic holdings) {
        this(holdings, null, null);
    }

    public AssetInterQuantileFilter(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic iqrMultiplier,
            BooleanWrapper winsorising) {
        // The (Analytic) cast makes the list's element type Analytic for the mixed argument types;
        // omitted optional inputs go into the list as null entries.
        super(Lists.newArrayList((Analytic) holdings, iqrMultiplier, winsorising));
        this.holdings = holdings;
        this.iqrMultiplier = iqrMultiplier;
        this.winsorising = winsorising;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue) {
        // Both edges are inclusive, and asset and comparisonValue are ignored. Example: Q1 = 10,
        // Q3 = 20, m = 0.5 gives IQR 10 and the band [5, 25]; 5 and 25 are kept, 4.9 is not.
        return (assetValue >= leftBoundary && assetValue <= rightBoundary);
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        Map<Asset, Double> portfolioValues = context.evaluate(holdings, assets);
        double[] values = ArrayUtils.toPrimitive(portfolioValues.values().toArray(new Double[portfolioValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        // Commons Math interpolates between sorted values, so Q1 and Q3 need not be values that
        // appear in the input.
        double left = stats.getPercentile(25);
        double right = stats.getPercentile(75);
        double iqr = right - left;
        // The summary multiplier does not depend on assets, so it is evaluated with a null asset
        // set.
        double nIqr = iqrMultiplier == null ? 0 : context.evaluate(iqrMultiplier, null).doubleValue();

        // The edges must be stored before the loop below, because keepAsset reads these fields
        // rather than taking them as arguments.
        leftBoundary = left - nIqr * iqr;
        rightBoundary = right + nIqr * iqr;
        boolean isWinsorising = winsorising == null ? false : context.evaluate(winsorising, null).booleanValue();

        Map<Asset, Double> filteredValues = Maps.newHashMap();
        for (Map.Entry<Asset, Double> entry : portfolioValues.entrySet()) {
            Asset asset = entry.getKey();
            Double value = entry.getValue();
            // The 0.0 argument is a placeholder; keepAsset does not read it.
            if (keepAsset(asset, value, 0.0)) {
                filteredValues.put(asset, value);
            } else if (isWinsorising) {
                // A value that fails keepAsset and is not at or below the left edge must lie above
                // the right edge. Example: with the band [5, 25], 2 becomes 5 and 30 becomes 25.
                if (value <= leftBoundary)
                    filteredValues.put(asset, leftBoundary);
                else
                    filteredValues.put(asset, rightBoundary);
            }
        }
        // When winsorising is off, outliers are missing from the map entirely rather than mapped
        // to some marker value.
        return filteredValues;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to filter based on a user specified number of standard deviation.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "Multiplier m of interquantile range(IQR). Asset will be excluded if its portfolio value is below Q1 - m(IQR) or above Q3 + m(IQR). Optional and default to 0.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "iqrMultiplier", msg, true, null));
        msg = "Set true to replace the outliers with the boundary value. Optional and default to false.";
        parameters.add(new ParameterDefinition(ParameterType.BOOLEAN, "winsorising", msg, true, null));

        // Stays null when the constructor lookup fails, which leaves CATALOG_ITEM null.
        CatalogItem cItem = null;
        try {
            Constructor<AssetInterQuantileFilter> ctor = AssetInterQuantileFilter.class.getConstructor(
                    AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, BooleanWrapper.class);
            cItem = new CatalogItem(
                    "assetInterQuantileFilter",
                    "Analytic to include those values of a user specified asset-double attribute or asset holdings within the interquantile range Q1 - m(IQR) and Q3 + m(IQR).",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
