/*
 * Returns the largest double an asset analytic yields across all assets, using Commons Math
 * DescriptiveStatistics on the unboxed map values. The static catalog item, built when the class
 * loads, refers to the one-argument constructor and declares a single asset-double input.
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

public class AssetMaxAnalytic extends AbstractAnalytic<Double, Void> implements
		SummaryDoubleAnalytic {

	final public static CatalogItem CATALOG_ITEM = createCatalogItem();
	final private AssetDoubleAnalytic assets;

	public AssetMaxAnalytic(AssetDoubleAnalytic assets) {
		super(Lists.<Analytic>newArrayList(assets));
		this.assets = assets;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {

		Map<Asset, ?> sourceValues = context.evaluate(assets, null);

		// The map is typed with a wildcard, so the Double array is checked at runtime. A value
		// that is not a Double throws ArrayStoreException, and a null value makes toPrimitive
		// throw NullPointerException.
		double[] values = ArrayUtils.toPrimitive(sourceValues.values().toArray(
				new Double[sourceValues.size()]));

		DescriptiveStatistics stats = new DescriptiveStatistics(values);
		// An empty map gives NaN here rather than an exception.
		final double maxval = stats.getMax();

		return new Double(maxval);
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(ParameterDefinition.createParameter(
				ParameterType.ASSET_DOUBLE, "values",
				"the set of assets that constitute a portfolio"));

		CatalogItem cItem = null;
		try {
			Constructor<AssetMaxAnalytic> ctor = AssetMaxAnalytic.class
					.getConstructor(AssetDoubleAnalytic.class);
			cItem = new CatalogItem("max",
					"Analytic returning the maximum of the user-specified "
							+ "AssetDoubleAnalytics"
							+ " instance", ctor, ParameterType.DOUBLE,
					parameters);
		} catch (NoSuchMethodException ex) {
			// A failed lookup prints the trace and leaves CATALOG_ITEM null.
			ex.printStackTrace();
		}
		return cItem;
	}

}
