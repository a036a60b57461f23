/*
 * Computes the harmonic mean of the doubles an asset analytic yields, either plain or weighted by
 * an optional second asset analytic. evaluate asks the context for the source map first and
 * returns 0.0 at once when that map is empty, so the weights are never evaluated in that case. The
 * static catalog item, built at class load, refers to the two-argument constructor.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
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

public class AssetHarmonicMeanAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	/** Assets generating double values to be averaged */
	private final AssetDoubleAnalytic assets;
	/** Optional argument to get the weighted mean. If not present, simple mean is computed */
	private final AssetDoubleAnalytic weight;
	
	public AssetHarmonicMeanAnalytic(AssetDoubleAnalytic assets, AssetDoubleAnalytic weight) { 
		// With the one-argument constructor, this input list carries null in the weight slot.
		super(Lists.<Analytic>newArrayList(assets, weight));
		this.assets = assets;
		this.weight = weight;
	}
	
	public AssetHarmonicMeanAnalytic(AssetDoubleAnalytic assets) { 
		this(assets, null);
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
        Map<Asset, Double> sourceValues = context.evaluate(this.assets, null);

        if (sourceValues.isEmpty()) {
            return 0.0;
        }

        double mean;
        double denominator = 0;
        if (this.weight != null) {

            Map<Asset, Double> weightValues = context.evaluate(this.weight, null);

            // The coverage of the weights over the source assets becomes the numerator, in place
            // of the asset count that the simple mean uses.
            double coverage = Analytics.computeCoverage(weightValues, sourceValues.keySet());
            for (Map.Entry<Asset, Double> entry : sourceValues.entrySet()) {
                Asset asset = entry.getKey();

                Double weightValue = weightValues.get(asset);

                if (weightValue != null) {
                    // Assets without a weight are skipped. Signed values are used as they are, so
                    // a zero value adds Infinity and pushes the mean to 0 when its weight is
                    // positive.
                    denominator += weightValue / entry.getValue();
                }
            }
            mean = coverage / denominator;
        } else {
            for (Double value : sourceValues.values()) { 
                denominator += (1.0/value);
            }
            // Example: values 1, 2 and 4 have reciprocals summing to 1 + 0.5 + 0.25 = 1.75, so the
            // mean is 3 / 1.75, about 1.714; a zero value makes the denominator Infinity and the
            // mean 0.
            mean = sourceValues.size() / denominator;
        }

        return mean;
    }
	
	
	private static CatalogItem createCatalogItem() { 
		List<ParameterDefinition> parameters = Lists.newArrayList();
		
		parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE,
				"values",
				"The asset values to compute the harmonic mean"));
		
		parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE,
				"weights",
				"Optional asset weights to get the weighted mean. Expected to be normalized or prescaled by the reference value." +
						" Default to null for simple harmonic mean",
                true,
                null));
		
		CatalogItem cItem = null;
		try {
			Constructor<AssetHarmonicMeanAnalytic> ctor =
					AssetHarmonicMeanAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
			
			cItem = new CatalogItem("harmonicMean",
	                "Analytic returning the harmonic mean of the user-specified AssetDoubleAnalytics" +
	                " instance",
	                ctor,
	                ParameterType.DOUBLE,
	                parameters);
		}
		
		catch (NoSuchMethodException ex) { 
			// A failed lookup prints the trace and leaves CATALOG_ITEM null.
			ex.printStackTrace();
		}
		
		return cItem;
		
	}

}
