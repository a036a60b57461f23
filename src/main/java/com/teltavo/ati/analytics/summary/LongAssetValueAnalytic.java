/*
 * Sums the long entries of a per-asset double analytic into one summary double. It registers
 * itself in the catalog as "longValue" with a single ASSET_DOUBLE parameter.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public final class LongAssetValueAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    /**
     * Initialized at class load and null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic values;

    public LongAssetValueAnalytic(AssetDoubleAnalytic values) {
        super(Lists.newArrayList(values));
        this.values = values;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // Evaluates the asset values in the given context and returns whatever
        // Analytics.computeLongValue produces from them, without further scaling.
        return Analytics.computeLongValue(context.evaluate(values, null));
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // The one ASSET_DOUBLE parameter maps onto the single AssetDoubleAnalytic constructor
        // argument fetched reflectively below.
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the double values for which this analytic will sum up the long values contained within them"));
        CatalogItem cItem = null;
        try {
            Constructor<LongAssetValueAnalytic> ctor = LongAssetValueAnalytic.class.getConstructor(new Class[]{AssetDoubleAnalytic.class});
            cItem = new CatalogItem("longValue",
                    "Analytic returning the sum of the long values found in the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // On failure the trace is printed and null is returned as the catalog item.
            ex.printStackTrace();
        }
        return cItem;
    }
}
