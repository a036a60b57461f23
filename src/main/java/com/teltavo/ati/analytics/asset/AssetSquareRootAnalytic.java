/*
 * Applies the square root to every value produced by a wrapped per-asset double analytic, and
 * registers itself in the analytics catalog under "sqrt" through a reflected constructor. evaluate
 * asks the evaluation context for the source values restricted to the given assets. It then takes
 * the square root of either the single summary value or each asset's value, and rejects any
 * negative input with an IllegalArgumentException.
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

public final class AssetSquareRootAnalytic extends AbstractAssetDoubleAnalytic implements AssetDoubleAnalytic {

	/**
	 * Built once at class initialisation; if the reflected constructor lookup fails, the stack
	 * trace is printed and this stays null.
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic values;

	public AssetSquareRootAnalytic( AssetDoubleAnalytic values ) {
		// The wrapped analytic is registered with the superclass as this analytic's only input.
		super(Lists.newArrayList((Analytic)values));
		this.values = values;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {

		Map<Asset,Double> returnValues = Maps.newHashMap();

		Map<Asset,Double> sourceValues =  context.evaluate(values, restrictedAssets);

		// A summary map carries one value for all assets, read here with a null key, so the result
		// is again a summary map holding one root, e.g. 16.0 becomes 4.0.
		if(sourceValues instanceof SummaryAssetDoubleMap) {

			double sv = sourceValues.get(null);
			if(sv < 0.0) {
				throw new IllegalArgumentException("Cannot compute the square root of a negative number");
			}

			double d = Math.sqrt(sv);
			returnValues = new SummaryAssetDoubleMap(d);

		} else {
		
			// Per-asset case: each asset keeps its key and gets the root of its value; the first
			// negative value aborts the whole evaluation, so no partial map is returned.
			for( Map.Entry<Asset, Double> entry : sourceValues.entrySet() ) {
	
				double sv = entry.getValue();
				if(sv < 0.0) {
					throw new IllegalArgumentException("Cannot compute the square root of a negative number");
				}
	
				returnValues.put( entry.getKey(), Math.sqrt(sv) );
	
			}
		
		}

		return returnValues;

	}

	private static CatalogItem createCatalogItem() {

		List<ParameterDefinition> parameters = Lists.newArrayList();

		String msg = "Asset attribute to which the square root function will be applied";
		parameters.add( ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", msg) );

		CatalogItem cItem = null;

		try {

			// The constructor taking one AssetDoubleAnalytic matches the single ASSET_DOUBLE
			// parameter declared above.
			Constructor<AssetSquareRootAnalytic> ctor =
					AssetSquareRootAnalytic.class.getConstructor( AssetDoubleAnalytic.class );

			cItem = new CatalogItem( 
					"sqrt", 
					"Analytic applying the square root function to the user-specified AssetDoubleAnalytics instance", 
					ctor, 
					ParameterType.ASSET_DOUBLE,
					parameters );

		} catch (NoSuchMethodException ex ) {

			ex.printStackTrace();

		}

		return cItem;

	}

}
