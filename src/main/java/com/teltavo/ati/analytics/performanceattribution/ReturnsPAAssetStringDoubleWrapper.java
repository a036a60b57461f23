/*
 * Evaluates a wrapped asset-valued analytic and returns its values keyed by asset symbol, the same
 * String-keyed form the other attribution analytics here return. A summary result is not rekeyed;
 * its single value is passed through in a summary map instead. The second constructor first adapts
 * a summary analytic into asset form, but only the asset constructor is registered in the catalog.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.SummaryAssetDoubleMap;
import com.teltavo.ati.analytics.asset.SummaryDoubleAsAssetDouble;
import com.teltavo.ati.analytics.asset.SummaryStringDoubleMap;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Converts the asset->value mapping of a given AssetDoubleAnalytic into a symbol->value mapping
 */
public final class ReturnsPAAssetStringDoubleWrapper extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic assetDoubleAnalytic;

    public ReturnsPAAssetStringDoubleWrapper(AssetDoubleAnalytic assetDoubleAnalytic) {
        super(Lists.newArrayList(assetDoubleAnalytic));
        this.assetDoubleAnalytic = assetDoubleAnalytic;
    }

    public ReturnsPAAssetStringDoubleWrapper(SummaryDoubleAnalytic summaryDoubleAnalytic) {
        this(new SummaryDoubleAsAssetDouble(summaryDoubleAnalytic));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // The inner analytic is evaluated with a null holder, so the ReturnsPAHolder passed in is
        // never used.
        Map<Asset, Double> v = context.evaluate(assetDoubleAnalytic, null);
        // For a summary result, the value stored under the null key is read and wrapped in a
        // SummaryStringDoubleMap.
        if(v instanceof SummaryAssetDoubleMap) {
            return new SummaryStringDoubleMap(v.get(null));
        }
        Map<String, Double> result = Maps.newHashMap();
        // Two assets with the same symbol collide in the HashMap, and whichever is iterated later
        // wins.
        for (Map.Entry<Asset, Double> entry : v.entrySet()) {
            result.put(entry.getKey().getSymbol(), entry.getValue());
        }
        return result;
        
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The asset->value mapping to be converted";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));

        CatalogItem cItem = null;
        try {
            // Only the AssetDoubleAnalytic constructor is looked up. On failure the trace is
            // printed and CATALOG_ITEM is null.
            Constructor<ReturnsPAAssetStringDoubleWrapper> ctor = ReturnsPAAssetStringDoubleWrapper.class.getConstructor(new Class<?>[]{AssetDoubleAnalytic.class});
            cItem = new CatalogItem("rbpaAssetStringDoubleWrapper", "Analytic returning the symbol->value mapping from the asset->value mapping", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
