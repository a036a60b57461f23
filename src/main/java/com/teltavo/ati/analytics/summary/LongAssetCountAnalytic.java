/*
 * Counts how many entries of a per-asset double analytic are long and exposes that count as a
 * summary double. It registers itself in the catalog as "longAssetCount" with a single
 * ASSET_DOUBLE parameter.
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

public final class LongAssetCountAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	/**
	 * Created at class load and null if the reflective constructor lookup fails.
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	private final AssetDoubleAnalytic values;

    public LongAssetCountAnalytic(AssetDoubleAnalytic values) {
        super(Lists.newArrayList(values));
        this.values = values;
	}
	
    @Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

    @Override
	public Double evaluate(EvaluationContext context, Void helper) {
	    // Evaluates the asset values in the given context and delegates the counting to
	    // Analytics.computeLongNames. The count is then boxed as a Double.
	    return new Double(Analytics.computeLongNames(context.evaluate(values, null)));
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		// This single parameter corresponds to the single AssetDoubleAnalytic constructor argument
		// looked up below.
		parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the double values this analytic will count in order to determine how many values are long"));
		CatalogItem cItem = null;
		try {
			Constructor<LongAssetCountAnalytic> ctor = LongAssetCountAnalytic.class.getConstructor(new Class[] {AssetDoubleAnalytic.class});
			cItem = new CatalogItem("longAssetCount",
						"Analytic returning the count of long values found in the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			// A missing constructor leaves cItem null, which becomes CATALOG_ITEM.
			ex.printStackTrace();
		}
		return cItem;
	}
}
