/*
 * Wraps an asset analytic as a single double by running it through the context and handing the
 * resulting asset map to Analytics.computeNameCount. The map's value type is never read, so the
 * constructor accepts any asset analytic. A static catalog item, built once when the class loads,
 * records the catalog name, description, result type and a reflective handle on the one-argument
 * constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public class AssetCountAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic{

    final public static CatalogItem CATALOG_ITEM = createCatalogItem();
    final private AssetAnalytic<?> assets;

    public AssetCountAnalytic(AssetAnalytic<?> assets) {
        super(Lists.newArrayList(assets));
        
        this.assets = assets;
        
    }
    
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // The wildcard value type lets this work on maps of any value type, since only the map
        // itself is passed on and nothing here reads its values.
        Map<Asset, ?> values = context.evaluate(assets, null);
        return new Double(Analytics.computeNameCount(values));
    }
    
    
    private static CatalogItem createCatalogItem() {    	
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values",
                "the set of assets that constitute a portfolio"));
        
        CatalogItem cItem = null;
        try {
            @SuppressWarnings("rawtypes")
			Constructor<AssetCountAnalytic> ctor = AssetCountAnalytic.class.getConstructor(AssetAnalytic.class);
            cItem = new CatalogItem("assetCount",
                                    "Analytic returning the number of assets found in the user-specified " +
                                    "AssetDoubleAnalytics instance",
                                    ctor,
                                    ParameterType.DOUBLE,
                                    parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        // If the constructor lookup failed, the stack trace has been printed and null is returned,
        // which leaves CATALOG_ITEM null.
        return cItem;
    }
}
