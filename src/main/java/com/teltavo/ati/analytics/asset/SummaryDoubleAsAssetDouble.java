/*
 * Turns a single summary-level double into an asset-to-double result in which every asset maps to
 * the same value. evaluate resolves the wrapped summary analytic with a null asset set and wraps
 * the result in a SummaryAssetDoubleMap. That map returns the value from get for any key but
 * reports itself as empty, so callers such as WeightedMovingAverage test for the map type and read
 * the value through get rather than iterating. A static catalog entry named doubleAsAssetDouble is
 * built reflectively around the analytic-taking constructor.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic to convert a summary level double into an asset-double. The level is converted into a
 * map that contains the double value for every asset.
 */
public class SummaryDoubleAsAssetDouble extends AbstractAssetDoubleAnalytic
        implements AssetDoubleAnalytic {
    /**
     * Null if the constructor lookup fails, because the exception is only printed.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Package-private, and also returned by getSummaryDoubleAnalytic.
     */
    SummaryDoubleAnalytic analytic;

    public SummaryDoubleAsAssetDouble(SummaryDoubleAnalytic sda) {
        super(Lists.newArrayList(sda));
        this.analytic = sda;
    }

    public SummaryDoubleAsAssetDouble(Double doubleValue) {
        // A plain double is wrapped in a DoubleWrapper so that both constructors share one path.
        this(new DoubleWrapper(doubleValue));
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        // The asset set is ignored, and a null evaluated value is rejected by the map's not-null
        // precondition.
        return new SummaryAssetDoubleMap(context.evaluate(analytic, null));
    }

    public SummaryDoubleAnalytic getSummaryDoubleAnalytic() {
        return analytic;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createDoubleParameter("value",
                "the double value to be wrapped as an asset-double"));
        CatalogItem cItem = null;
        try {
            // Because the catalog uses the analytic constructor, the double parameter arrives
            // already wrapped as a summary analytic.
            Constructor<SummaryDoubleAsAssetDouble> ctor =
                    SummaryDoubleAsAssetDouble.class.getConstructor(SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("doubleAsAssetDouble",
                    "Analytic returning an asset double with the given value foe every asset", ctor,
                    ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

    @Override
    public String toString() {
        return this.analytic.toString();
    }

    @Override
    public String toString(BaseContext context) {
        return this.analytic.toString(context);
    }
}
