/*
 * Exposes the result of Analytics.computeShortValue over a child analytic's per-asset values as a
 * summary double. The catalog entry describes that result as the sum of the short values. Each
 * evaluate call evaluates the child in the given context and keeps no state.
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

/**
 * SummaryDoubleAnalytic that provides the sum of the short values
 */
public final class ShortAssetValueAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {
	  /**
	   * Built at class load through reflection; null when the constructor lookup fails.
	   */
	  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	  
	  private final AssetDoubleAnalytic values;		
	  
	  public ShortAssetValueAnalytic(AssetDoubleAnalytic values) {		
		    super(Lists.newArrayList(values));
		    this.values = values;
		  }

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		// Returns whatever Analytics.computeShortValue gives for the child's values, with the
		// child evaluated under a null holder.
		return Analytics.computeShortValue(context.evaluate(values, null));
	}

	private static CatalogItem createCatalogItem() {
	    List<ParameterDefinition> parameters = Lists.newArrayList();
	    parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the double values for which this analytic will sum up the short values contained within them"));
	    CatalogItem cItem = null;
	    try {
	      // Resolves the one-argument constructor so the catalog item can refer to it; if it is
	      // missing, the trace is printed and null is returned.
	      Constructor<ShortAssetValueAnalytic> ctor = ShortAssetValueAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
	      cItem = new CatalogItem("shortValue", "Analytic returning the sum of the short values found in the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
	    } catch (NoSuchMethodException ex) {
	      ex.printStackTrace();
	    }
	    return cItem;
	  }
}
