/*
 * Computes the arithmetic mean of the doubles an asset analytic yields, or a weighted mean when a
 * second asset analytic supplies weights. The source map is evaluated first, and an empty one
 * returns 0.0 without evaluating the weights. In the weighted case, the weights are rescaled by
 * the reciprocal of their coverage over the source assets and combined with the values through
 * Analytics.computeInnerProduct, while a zero coverage is handled separately. The static catalog
 * item, built at class load, refers to the two-argument constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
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
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Assuming that assets generate double values, this analytic computes simple or weighted mean.
 */
public class AssetMeanAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    final public static CatalogItem CATALOG_ITEM = createCatalogItem();
    final private AssetDoubleAnalytic assets;
    final private AssetDoubleAnalytic weight;

    public AssetMeanAnalytic(AssetDoubleAnalytic assets) {
    	this(assets, null);
    }

    public AssetMeanAnalytic(AssetDoubleAnalytic assets, AssetDoubleAnalytic weight) {
        // The one-argument constructor puts null into the weight slot of this input list.
        super(Lists.<Analytic>newArrayList(assets, weight));
        this.assets = assets;
        this.weight = weight;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {

        Map<Asset, Double> sourceValues = context.evaluate(this.assets, null);

        if (sourceValues.isEmpty()) {
            return 0.0;
        }

        double mean;
        if (this.weight != null) {
        
            Map<Asset, Double> weightValues = context.evaluate(this.weight, null);
        
            double coverage = Analytics.computeCoverage(weightValues, sourceValues.keySet());
        
            // A coverage at zero would make the 1/coverage factor below a division by zero, so
            // this branch decides between returning 0.0 and failing.
            if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(coverage)) {
                // The weights are copied before retainAll, so trimming them to the source assets
                // leaves the map returned by the context unchanged.
                Map<Asset, Double> weightCopy = Maps.newHashMap(weightValues);
                weightCopy.keySet().retainAll(sourceValues.keySet());
        
                boolean isLongShort = false;
                for (Double weightCopyValue : weightCopy.values()) {
                    if (!FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(weightCopyValue)) {
                        isLongShort = true;
                        break;
                    }
                }
                // Nonzero weights among the source assets whose coverage is still zero cannot be
                // rescaled, so the call fails with the evaluation date and the trimmed weights; if
                // every such weight is zero, the mean is 0.0.
                if (isLongShort) {
                    throw new IllegalArgumentException(context.getBaseContext().getDate()
                            + "-- Cannot scale weighted mean for long/short portfolio" + weightCopy);
                } else {
                    return 0.0;
                }
            }
        
            // The factor passed is 1/coverage, so a coverage of 0.5 gives a factor of 2.
            weightValues = Analytics.scale(weightValues, 1d / coverage);
            mean = Analytics.computeInnerProduct(weightValues, sourceValues);
        } else {
            // Without weights every value counts equally, so 1, 2 and 6 give (1 + 2 + 6) / 3 = 3.
            // A null value makes toPrimitive throw NullPointerException.
            double[] values = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
            DescriptiveStatistics stats = new DescriptiveStatistics(values);
            mean = stats.getMean();
        }

        return mean;
    }

    
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, 
        												   "values",
        												   "The assets values to compute the arithmetic mean"));
        
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE,
        												   "weights",
                                                           "Optional asset weights to get the weighted mean." +
                                                           " Expected to be normalized or prescaled by the reference value." +
                                                           " Default to null for simple mean",
                                                           true,
                                                           null));

        CatalogItem cItem = null;
        try {
            Constructor<AssetMeanAnalytic> ctor = AssetMeanAnalytic.class.getConstructor(AssetDoubleAnalytic.class,
                    																     AssetDoubleAnalytic.class);
            cItem = new CatalogItem("mean",
                    "Analytic returning the mean of the user-specified AssetDoubleAnalytics" +
                    " instance",
                    ctor,
                    ParameterType.DOUBLE,
                    parameters);
        } catch (NoSuchMethodException ex) {
            // A failed lookup prints the trace and leaves CATALOG_ITEM null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
