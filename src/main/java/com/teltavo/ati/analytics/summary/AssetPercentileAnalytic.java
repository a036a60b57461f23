/*
 * Computes a chosen percentile of the per-asset values from one asset analytic, where the
 * percentage itself comes from a second, scalar analytic. `evaluate` asks the context for both
 * inputs, converts the asset values to a primitive array and hands them, with the evaluated
 * percentage, to Commons Math's percentile estimate. A static catalog entry registers the
 * two-argument constructor reflectively under the name "percentile".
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

public class AssetPercentileAnalytic extends AbstractAnalytic<Double, Void> implements
        SummaryDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic assets;
    /**
     * Evaluated again on every call, so the percentage can vary per evaluation context.
     */
    private final SummaryDoubleAnalytic percentage;

    public AssetPercentileAnalytic(AssetDoubleAnalytic assets, SummaryDoubleAnalytic percentage) {
        // Both inputs become dependencies of the base class, in the same order as the constructor
        // parameters.
        super(Lists.<Analytic<?, ?>> newArrayList(assets, percentage));
        this.assets = assets;
        this.percentage = percentage;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {

        Map<Asset, ?> sourceValues = context.evaluate(assets, null);
        // A null value in the map makes toPrimitive throw before any statistics run.
        double values[] = ArrayUtils.toPrimitive(sourceValues.values().toArray(new Double[sourceValues.size()]));
        DescriptiveStatistics stats = new DescriptiveStatistics(values);
        // Commons Math expects a percentage in (0, 100], not a fraction: 50 gives the median, 0.5
        // is a very low percentile, and 0 or anything above 100 throws.
        double quantile = stats.getPercentile(context.evaluate(percentage, null).doubleValue());

        return new Double(quantile);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the set of assets that constitute a portfolio"));
        // The percentage is declared as a double parameter, matching the SummaryDoubleAnalytic
        // argument of the constructor below.
        parameters.add(ParameterDefinition.createDoubleParameter("percentage","Required percentage"));
        CatalogItem cItem = null;
        try {
            // Must match the public constructor's parameter types exactly, or the entry stays null
            // after the stack trace is printed.
            Constructor<AssetPercentileAnalytic> ctor = AssetPercentileAnalytic.class.getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("percentile", "Analytic returning the required percentile of the user-specified AssetDoubleAnalytics instance",
                    ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // This should never happen if the class is implemented properly.
            ex.printStackTrace();
        }

        return cItem;
    }

}
