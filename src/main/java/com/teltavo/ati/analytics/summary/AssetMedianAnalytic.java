/*
 * Reduces one value per asset to a single median, either the plain median of all values or, when a
 * weight analytic is supplied, a weight-ranked median interpolated between neighbouring values.
 * `evaluate` asks the context for the asset values, then takes the unweighted branch through
 * `DescriptiveStatistics` or the weighted branch through `getWeightedMedian`, which evaluates the
 * weights separately. `AssetDouble` pairs each asset with its value so the weighted branch can
 * sort by value and still look up each asset's weight. The static catalog entry exposes the
 * two-argument constructor reflectively under the name "median".
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class AssetMedianAnalytic extends AbstractAnalytic<Double, Void> implements
        SummaryDoubleAnalytic {
    /**
     * Built during class initialisation; it is null if the reflective constructor lookup in
     * createCatalogItem fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic assets;
    /**
     * Null selects the plain median; otherwise its per-asset values act as weights for the same
     * assets.
     */
    private final AssetDoubleAnalytic weight;

    public AssetMedianAnalytic(AssetDoubleAnalytic assets, AssetDoubleAnalytic weight) {
        // Both inputs are registered with the base class as dependencies, including a null weight
        // when the one-argument constructor is used.
        super(Lists.<Analytic<?, ?>> newArrayList(assets, weight));
        this.assets = assets;
        this.weight = weight;
    }

    public AssetMedianAnalytic(AssetDoubleAnalytic assets) {
        this(assets, null);
    }
    
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        Map<Asset, Double> sourceValues = context.evaluate(assets, null);        
        double median = 0;
        if (this.weight != null) {
            median = getWeightedMedian(context, sourceValues) ;
        } else {
            // Only the unweighted branch checks for empty input here; the weighted branch detects
            // the same case through its zero total weight.
            if (sourceValues.isEmpty()){
                throw new IllegalArgumentException("Cannot compute median for zero coverage.");
            }
            
            double[] values = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
            DescriptiveStatistics stats = new DescriptiveStatistics(values);
            // Commons Math's default percentile estimate interpolates for even counts, so {1, 2,
            // 3, 4} gives 2.5 and {1, 2, 3} gives 2.
            median = stats.getPercentile(50);
        }
        return median;
    }

    /**
     * Compute weighted median, interpolating between the two values whose
     * weight ranks surround 0.5.
     */
    private double getWeightedMedian(EvaluationContext context, Map<Asset, Double> sourceValues) {        
        // Assets that lack a weight entry stay in the sorted list but add nothing to the
        // cumulative weight.
        Map<Asset, Double> weightValues = context.evaluate(this.weight, null);
        List<AssetDouble> assetValueList = Lists.newArrayList();
        double coverage = 0;
        for (Map.Entry<Asset, Double> entry : sourceValues.entrySet()) {
            Asset asset = entry.getKey();
            AssetDouble assetDouble = new AssetDouble(asset, entry.getValue());
            Double weight = weightValues.get(asset);
            if (weight != null) {
                coverage += weight;
            }
            assetValueList.add(assetDouble);
        }
        
        // Total weight within 1e-12 of zero is rejected because it is the divisor of every rank
        // below.
        if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(coverage)) {
            throw new IllegalArgumentException("Cannot compute weighted median for zero coverage ");
        }
        // Ascending order by value is required so the cumulative weight walks from the smallest
        // value upward.
        Collections.sort(assetValueList);

        double percentile = 0;
        AssetDouble thisAsset = null;
        AssetDouble lastAsset = null;
        int index = 0;
        Double rank = null;
        Double lastRank = null;
        for (AssetDouble current : assetValueList) {
            thisAsset = current;
            Asset asset = current.asset;            
            Double weight = weightValues.get(asset);
            if (weight != null) {
                percentile += weight;                
                // Each asset's rank is the midpoint of its weight band; with values 1, 2, 3,
                // weights 1, 1, 2 and total 4, the ranks are 0.125, 0.375 and 0.75.
                rank = (percentile - weight*0.5)/coverage;                
                // The first rank at or above one half stops the walk, leaving thisAsset just above
                // the median and lastAsset just below it.
                if (rank >= 0.5){
                    break;
                }
                lastRank = rank;
                lastAsset = thisAsset;
            }
            // After a break, index is the stopped asset's position; if the walk never breaks,
            // index equals the list size.
            index +=1;
        }
        
        // Interpolation needs a lower neighbour and a break; otherwise the stopped or last visited
        // value is returned as is.
        if (lastRank != null && index < assetValueList.size()) {
            // interpolate between
            return lastAsset.value + (0.5 - lastRank)/(rank - lastRank) * (thisAsset.value - lastAsset.value);
        } else {
            return thisAsset.value;
        }
    }

    

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the set of assets that constitute a portfolio"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "weights", "Optional asset weights to get the weighted mean. Expected to be normalized or prescaled by the reference value. Default to null for simple median", true, null));
        CatalogItem cItem = null;
        try {
            // Must match the two-argument constructor's signature exactly; otherwise the stack
            // trace is printed and the catalog entry stays null.
            Constructor<AssetMedianAnalytic> ctor = AssetMedianAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("median", "Analytic returning the median of the user-specified AssetDoubleAnalytics instance",
                    ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // This should never happen if the class is implemented properly.
            ex.printStackTrace();
        }

        return cItem;
    }

    private static class AssetDouble implements Comparable<AssetDouble> {
        final Asset asset;
        final Double value;

        public AssetDouble(Asset asset, Double value) {
            this.asset = asset;
            this.value = value;
        }

        @Override
        public int compareTo(AssetDouble o) {
            int doubleDiff = value.compareTo(o.value);
            // Equal values fall back to the Asset ordering, so ties get a fixed position in the
            // sorted list.
            return (doubleDiff == 0) ? asset.compareTo(o.asset) : doubleDiff;
        }
    }

}
