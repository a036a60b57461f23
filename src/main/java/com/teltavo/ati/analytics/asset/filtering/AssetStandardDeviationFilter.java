/*
 * Runs the holdings analytic and computes the mean and the sample standard deviation of its
 * values. It keeps each asset whose absolute distance from the mean is at most nStd standard
 * deviations, using a fuzzy comparator for the boundary test. A result with zero or one entry is
 * returned unchanged before any statistics are computed. With winsorising on, outliers are clamped
 * to mean ± range instead of dropped. No state is kept between calls, because keepAsset receives
 * both the distance and the allowed range as arguments.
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
import com.teltavo.model.utils.FuzzyDoubleComparator;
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
 * or asset holdings within the number of standard deviation.
 * 
 */
public final class AssetStandardDeviationFilter extends AbstractAssetDoubleAnalytic implements
        AssetValueSelectionStrategy {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /**
     * The number of standard deviations; evaluate reads it directly, with no null fallback like
     * the one used for winsorising.
     */
    private final SummaryDoubleAnalytic numberofStandardDeviation;
    private final AssetDoubleAnalytic holdings;
    private final BooleanWrapper winsorising;

    /**
     * The two-argument form leaves winsorising null, which evaluate treats as false.
     */
    public AssetStandardDeviationFilter(AssetDoubleAnalytic holdings,
            SummaryDoubleAnalytic numberofStandardDeviation) {
        this(holdings, numberofStandardDeviation, null);
    }

    public AssetStandardDeviationFilter(AssetDoubleAnalytic holdings,
            SummaryDoubleAnalytic numberofStandardDeviation, BooleanWrapper winsorising) {
        super(Lists.newArrayList((Analytic) holdings, numberofStandardDeviation, winsorising));
        this.holdings = holdings;
        this.numberofStandardDeviation = numberofStandardDeviation;
        this.winsorising = winsorising;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue) {
        // Here assetValue is the distance from the mean and comparisonValue is the allowed range.
        // A compare result of zero or less means the distance is within the range under the
        // comparator's tolerance.
        return FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL8.compare(assetValue, comparisonValue) <= 0;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        final Map<Asset, Double> portfolioValues = context.evaluate(holdings, assets);
        // The map returned here is the very one the context produced. The multiplier is not
        // evaluated on this path.
        if (portfolioValues.size() <= 1) {
            return portfolioValues;
        }

        final double nStd = context.evaluate(numberofStandardDeviation, null).doubleValue();

        final double[] values = ArrayUtils.toPrimitive(portfolioValues.values().toArray(
                new Double[portfolioValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        // getStandardDeviation gives the sample (n - 1) standard deviation. Example: the values 1,
        // 2, 3, 4, 5 give mean 3 and a deviation of sqrt(2.5), about 1.581.
        double stddev = stats.getStandardDeviation();
        double mean = stats.getMean();

        // Continuing the example, nStd = 1 gives a range of about 1.581.
        final double range = stddev * nStd;
        boolean isWinsorising = winsorising == null ? false : context.evaluate(winsorising, null).booleanValue();

        final Map<Asset, Double> filteredValues = Maps.newHashMap();
        for (Map.Entry<Asset, Double> entry : portfolioValues.entrySet()) {
            Asset asset = entry.getKey();
            Double value = entry.getValue();
            // In the example, 2, 3 and 4 lie within 1.581 of the mean and are kept, while 1 and 5
            // lie at distance 2 and fail.
            if (keepAsset(asset, Math.abs(value.doubleValue() - mean), range)) {
                filteredValues.put(asset, value);
            } else if (isWinsorising) {
                // With winsorising on, 1 becomes 3 - 1.581 = 1.419 and 5 becomes 4.581. A value
                // equal to the mean never reaches this branch, since its distance is 0.
                if (value < mean)
                    filteredValues.put(asset, mean - range);
                else
                    filteredValues.put(asset, mean + range);
            }
        }
        return filteredValues;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to filter based on a user specified number of standard deviation.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "Number of standard deviation. Asset will be kept if its portfolio value is within the deviation range.";
        // The catalog name numOfStd differs from the field name. This parameter is created without
        // the optional flag, unlike winsorising.
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "numOfStd", msg));
        msg = "Set true to replace the outliers with the boundary value. Optional and default to false.";
        parameters.add(new ParameterDefinition(ParameterType.BOOLEAN, "winsorising", msg, true, null));

        CatalogItem cItem = null;
        try {
            Constructor<AssetStandardDeviationFilter> ctor = AssetStandardDeviationFilter.class
                    .getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, BooleanWrapper.class);
            cItem = new CatalogItem(
                    "assetStdFilter",
                    "Analytic to keep only those values of a user specified asset-double attribute or asset holdings within the number of standard deviation.",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // The trace is printed and cItem stays null, so CATALOG_ITEM becomes null.
            ex.printStackTrace();
        }

        return cItem;
    }
}
