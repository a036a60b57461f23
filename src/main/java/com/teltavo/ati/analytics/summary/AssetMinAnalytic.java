/*
 * Returns the smallest of the per-asset values produced by one asset analytic. `evaluate` fetches
 * the asset-to-value map from the context, unboxes the values and asks Commons Math for the
 * minimum. A static catalog entry registers the one-argument constructor reflectively under the
 * name "min".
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

public class AssetMinAnalytic extends AbstractAnalytic<Double, Void> implements
        SummaryDoubleAnalytic {
    /**
     * Set during class initialisation; it is null if the constructor lookup below fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic assets;

    public AssetMinAnalytic(AssetDoubleAnalytic assets) {
        super(Lists.<Analytic<?, ?>> newArrayList(assets));
        this.assets = assets;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {

        // Only the map's values are used; which asset holds the minimum is not kept.
        Map<Asset, ?> sourceValues = context.evaluate(assets, null);
        // Unboxing a null value in the map throws, because toPrimitive does not skip nulls.
        double values[] = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        // With no assets, Commons Math yields NaN rather than throwing, so an empty map returns
        // NaN.
        double minval = stats.getMin();

        return new Double(minval);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the set of assets that constitute a portfolio"));
        CatalogItem cItem = null;
        try {
            // The looked-up signature must match the public constructor; a mismatch prints the
            // stack trace and leaves the entry null.
            Constructor<AssetMinAnalytic> ctor = AssetMinAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("min", "Analytic returning the minimum of the user-specified AssetDoubleAnalytics instance",
                    ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // This should never happen if the class is implemented properly.
            ex.printStackTrace();
        }

        return cItem;
    }

}
