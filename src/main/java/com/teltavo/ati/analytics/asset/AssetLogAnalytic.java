/*
 * Applies the natural logarithm to the values produced by a wrapped asset-double analytic. When
 * the wrapped result is a SummaryAssetDoubleMap, the single summary value is transformed and the
 * result stays in summary form; otherwise each asset's value is transformed. Any value of zero or
 * less raises IllegalArgumentException. The catalog entry "log" declares one ASSET_DOUBLE
 * parameter, which maps to the single-argument constructor.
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
 * Computes the log of the values returned by the specified {@link AssetDoubleAnalytic}
 */
public final class AssetLogAnalytic extends AbstractAssetDoubleAnalytic implements AssetDoubleAnalytic
{
	public final static CatalogItem CATALOG_ITEM = createCatalogItem();
	
	private final AssetDoubleAnalytic values;
	
	/**
	 * Creates a new {@link AssetLogAnalytic} instance
	 * @param values The values for which to calculate the log    
	 */
	public AssetLogAnalytic(AssetDoubleAnalytic values)
	{
		// Registers the wrapped analytic as the only child input.
		super(Lists.<Analytic>newArrayList(values));
		
		this.values = values;
	}
	
	@Override
	public CatalogItem getCatalogItem() 
	{
		return CATALOG_ITEM;
	}
	
	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets)
	{
		Map<Asset, Double> returnValues = Maps.newHashMap();
		// The wrapped analytic is evaluated over the same asset set that was requested of this
		// analytic.
		Map<Asset, Double> sourceValues = context.evaluate(values, assets);
		
		// A summary map holds one value that is read with the null key, so the output is wrapped
		// back into a summary map rather than spread across assets; for example, a summary of
		// 100.0 becomes a summary of about 4.605.
		if (sourceValues instanceof SummaryAssetDoubleMap)
		{
			double sv = sourceValues.get(null);
			
			// Zero and negative values are rejected because Math.log returns -Infinity for 0 and
			// NaN for negatives; a NaN input passes this test and yields NaN.
			if (sv <= 0.0)
				throw new IllegalArgumentException("Cannot compute the log of a nonpositive number");
			
			double d = Math.log(sv);
			
			returnValues = new SummaryAssetDoubleMap(d);
		}
		else
		{
			for (Map.Entry<Asset, Double> entry : sourceValues.entrySet())
			{
				// Unboxing here throws NullPointerException if an asset's value is null.
				double sv = entry.getValue();
				
				if (sv <= 0.0)
					throw new IllegalArgumentException("Cannot compute the log of a nonpositive number");
				
				// Keys are carried over unchanged, but the hash map does not keep the source map's
				// iteration order.
				returnValues.put(entry.getKey(), Math.log(sv));
			}
		}
		
		return returnValues;
	}

	/**
	 * Used by the ATI catalog to instantiate an {@link AssetLogAnalytic}
	 * @return The catalog definition
	 */
	private static CatalogItem createCatalogItem()
	{
		List<ParameterDefinition> parameters = Lists.newArrayList();		
		
		String msg = "Asset attribute to which the natural log function will be applied";
		// The single parameter definition matches the constructor's single AssetDoubleAnalytic
		// argument.
		parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", msg));		
		
		CatalogItem cItem = null;
		
		try
		{
			// If no constructor with this exact signature exists, the exception is printed and
			// CATALOG_ITEM ends up null.
			Constructor<AssetLogAnalytic> ctor = AssetLogAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
			
			cItem = new CatalogItem("log", "Analytic applying the natural log function to the user-specified " +
								"AssetDoubleAnalytics instance", ctor, ParameterType.ASSET_DOUBLE, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}
}
