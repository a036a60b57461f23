/*
 * Maps each value of an asset-double analytic to its absolute value. evaluate asks the context for
 * the wrapped analytic's result, then either rebuilds a single-scalar SummaryAssetDoubleMap or
 * copies a per-asset map entry by entry. The catalog entry named abs points at the one public
 * constructor, which is found by reflection when the class loads.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Convenience analytic for calculating absolute value of asset-double holdings.
 *
 */
public final class AssetAbsoluteValueAnalytic extends AbstractAssetDoubleAnalytic {
    
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
        
        private final AssetDoubleAnalytic holdings;

        /**
         * Constructs a new analytic for calculating absolute value of asset-double
         * holdings.
         * 
         * @param attribute The asset-double analytic on which absolute value will be applied.
         */
	public AssetAbsoluteValueAnalytic(AssetDoubleAnalytic attribute) {
            // The wrapped analytic is the superclass's only argument, cast to the raw Analytic
            // type so it fits the list.
            super(Lists.newArrayList((Analytic) attribute));
            this.holdings = attribute;
        }

	@Override
        public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
            Map<Asset, Double> values = context.evaluate(holdings, restrictedAssets);
            // A summary map carries one scalar that is read through the null key, so the result
            // stays a summary: a summary of -3.5 becomes a summary of 3.5.
            if (values instanceof SummaryAssetDoubleMap) {
                double scalar = values.get(null);
                double absolute = Math.abs(scalar);
                return new SummaryAssetDoubleMap(absolute);
            } else {
                // Otherwise a fresh map is filled and the evaluated map is only read; keys stay
                // the same, so {A:-2, B:1} gives {A:2, B:1}.
                Map<Asset, Double> result = Maps.newHashMap();
                for (Map.Entry<Asset, Double> entry: values.entrySet()) {
                    result.put(entry.getKey(), Math.abs(entry.getValue()));
                }          
                return result;
            }
        }

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

        private static CatalogItem createCatalogItem() {
            List<ParameterDefinition> parameters = Lists.newArrayList();
            
            String msg = "Asset attribute to which the absolute value function will be applied";
            parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "attribute", msg));

            CatalogItem cItem = null;
            try {
                // getConstructor must match the public constructor's parameter list; on a mismatch
                // the stack trace is printed and null is returned.
                Constructor<AssetAbsoluteValueAnalytic> ctor = AssetAbsoluteValueAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
                cItem = new CatalogItem("abs", "Analytic returning the absolute value of the asset value of the wrapped asset-double analytics.",
                                ctor, ParameterType.ASSET_DOUBLE, parameters);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
            return cItem;
        }
}
