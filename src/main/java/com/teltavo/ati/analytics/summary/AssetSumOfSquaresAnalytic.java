/*
 * Sums the squares of the per-asset values from one asset analytic. `evaluate` fetches the
 * asset-to-value map from the context, unboxes the values into a `DescriptiveStatistics` and
 * returns its sum of squares. A static catalog entry registers the one-argument constructor
 * reflectively as "sumsq".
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

public class AssetSumOfSquaresAnalytic extends AbstractAnalytic<Double, Void> implements
        SummaryDoubleAnalytic {
    /**
     * Built at class initialisation and null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic assets;

    public AssetSumOfSquaresAnalytic(AssetDoubleAnalytic assets) {
        super(Lists.<Analytic<?, ?>> newArrayList(assets));
        this.assets = assets;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {

        Map<Asset, ?> sourceValues = context.evaluate(assets, null);
        // A null value in the map causes toPrimitive to throw.
        double values[] = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        // These are the raw values squared, not deviations from the mean: {1, 2, 3} gives 1 + 4 +
        // 9 = 14, and {-2, 2} gives 8.
        double sumsq = stats.getSumsq();

        return new Double(sumsq);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the set of assets that constitute a portfolio"));
        CatalogItem cItem = null;
        try {
            // Reflection depends on this exact parameter list; a mismatch prints the stack trace
            // and the catalog entry stays null.
            Constructor<AssetSumOfSquaresAnalytic> ctor = AssetSumOfSquaresAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("sumsq", "Analytic returning the sum of squares of the user-specified AssetDoubleAnalytics instance", ctor,
                    ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // This should never happen if the class is implemented properly.
            ex.printStackTrace();
        }

        return cItem;
    }

}
