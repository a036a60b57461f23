/*
 * Computes the median absolute deviation of the doubles an asset analytic yields: first the median
 * of the values, then the median of each value's distance from it. Both medians come from the 50th
 * percentile of Commons Math DescriptiveStatistics. The static catalog item, built at class load,
 * refers to the one-argument constructor.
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
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class AssetMADAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    final public static CatalogItem CATALOG_ITEM = createCatalogItem();
    final private AssetDoubleAnalytic assets;
    

    public AssetMADAnalytic(AssetDoubleAnalytic assets) {
        super(Lists.<Analytic>newArrayList(assets));
        this.assets = assets;
    }
    
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        
        Map<Asset, ?> sourceValues = context.evaluate(assets, null);
        
        // The values are copied into a Double array and unboxed. A value that is not a Double
        // makes toArray throw ArrayStoreException, and a null value makes toPrimitive throw
        // NullPointerException.
        double[] values = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        double median = stats.getPercentile(50);
         
        // The array is overwritten in place with absolute deviations. The median is already held
        // in a local double, so the overwrite cannot change it.
        for(int i=0; i<values.length; i++) {
            values[i] = Math.abs(values[i]-median);
        }
        DescriptiveStatistics deviationStats = new DescriptiveStatistics(values);
        // Example: 1, 2, 3, 4, 100 have median 3 and deviations 2, 1, 0, 1, 97, so the result is 1
        // and the outlier 100 barely moves it; an empty map yields NaN.
        return new Double(deviationStats.getPercentile(50));
    }
     
    private static CatalogItem createCatalogItem() {    	
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values",
                "the set of assets that constitute a portfolio"));
        
        CatalogItem cItem = null;
        try {
            Constructor<AssetMADAnalytic> ctor = AssetMADAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("mad",
                                    "Analytic returning the median absolute deviation of the user-specified " +
                                    "AssetDoubleAnalytics instance",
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
