/*
 * Turns an asset-double analytic into a plain double by evaluating it and reading one value out of
 * its result map. Only results of type SummaryAssetDoubleMap are accepted. Any other map is
 * rejected with an exception that names the wrapped analytic's catalog item. The static catalog
 * item, built when the class loads, ties the catalog name to the one-argument constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.SummaryAssetDoubleMap;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Assuming that the analytic wrapped up by this instance returns just one value, this analytic casts it as double.
 */
public class AssetDoubleAsSummaryDouble extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    final public static CatalogItem CATALOG_ITEM = createCatalogItem();

    private final AssetDoubleAnalytic analytic;

    public AssetDoubleAsSummaryDouble(AssetDoubleAnalytic analytic) {
        super(Lists.newArrayList(analytic));
        this.analytic = analytic;
    }


    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
    	Map<Asset, Double> values = context.evaluate(analytic, null);

        // The runtime type of the returned map decides the case: a SummaryAssetDoubleMap is read
        // at the null key, while any other per-asset map, even one holding a single entry, makes
        // the call fail.
        if (values instanceof SummaryAssetDoubleMap) {
            return values.get(null);
        } else {
            throw new IllegalArgumentException("Analytic can't be used in scalar context: " + analytic.getCatalogItem().getName());
        }
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        final String msg = "Asset-double analytic to be cast as double";

        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "attribute", msg));

        CatalogItem cItem = null;
        try {
            Constructor<AssetDoubleAsSummaryDouble> ctor = AssetDoubleAsSummaryDouble.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("assetDoubleAsDouble", "Analytic casting an asset-double to simple double", ctor, ParameterType.DOUBLE,
                            parameters);
        } catch (NoSuchMethodException ex) {
            // A failed lookup prints the stack trace and leaves the catalog item null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
