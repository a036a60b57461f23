/*
 * Computes the geometric mean of the doubles an asset analytic yields, either plainly or weighted
 * by a second, optional asset analytic. Both analytics are handed to the base class as its inputs.
 * evaluate asks the context for their per-asset maps and combines them in log space, taking
 * absolute values before the logarithm so that signs are dropped. The static catalog item, built
 * when the class loads, points at the two-argument constructor and describes the weights parameter
 * as optional.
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
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public class AssetGeometricMeanAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	/** Assets generating double values to be averaged */
	private final AssetDoubleAnalytic assets;
	/** Optional argument to get the weighted mean. If not present, simple mean is computed */
	private final AssetDoubleAnalytic weight;
	
	public AssetGeometricMeanAnalytic(AssetDoubleAnalytic assets, AssetDoubleAnalytic weight) { 
		// When the object is built through the one-argument constructor, this input list holds
		// null as its second element.
		super(Lists.<Analytic>newArrayList(assets, weight));
		this.assets = assets;
		this.weight = weight;
	}
	
	public AssetGeometricMeanAnalytic(AssetDoubleAnalytic assets) { 
		this(assets, null);
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		Map<Asset, Double> sourceValues = context.evaluate(assets, null);
        
        double mean = 1.0;
        double logSum = 0.0;
        
        if (this.weight != null) {
            Map<Asset, Double> weightValues = context.evaluate(this.weight, null);

            // Only assets present in the source map are visited. Source assets without a weight
            // add nothing, and weights for assets missing from the source are ignored here.
            for (Map.Entry<Asset, Double> entry : sourceValues.entrySet()) {
                Asset asset = entry.getKey();

                Double weightValue = weightValues.get(asset);

                if (weightValue != null) {
                    // A zero value contributes log(0) = -Infinity, which drives the final exp to 0
                    // when its weight is positive.
                    logSum += weightValue * Math.log(Math.abs(entry.getValue()));
                }
            }

            double coverage = Analytics.computeCoverage(weightValues, sourceValues.keySet());

            // This check comes after the loop so that the zero-coverage case fails rather than
            // dividing the log sum by zero.
            if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(coverage)) {
                throw new IllegalArgumentException("Cannot compute weighted geometric mean for zero coverage.");
            }

            mean = Math.exp(logSum / coverage);
        } else {
            if (sourceValues.isEmpty()) {
                throw new IllegalArgumentException("Cannot compute geometric mean for zero coverage.");
            }

            double inverseSize = 1.0 / sourceValues.size();

            // Example: values 2 and -8 give ln 2 + ln 8 = ln 16, halved to ln 4, so the mean is 4;
            // the sign of -8 is dropped.
            for (Double value : sourceValues.values()) {
                logSum += Math.log(Math.abs(value));
            }

            mean = Math.exp(logSum * inverseSize);
        }

        return mean;
	}    
    

    private static CatalogItem createCatalogItem() { // NOPMD
        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE,
        		"values",
                "The asset values to compute the Geometric mean"));
        
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE,
        		"weights",
                "Optional asset weights to get the weighted mean. Expected to be normalized or prescaled by the reference value." +
                        " Default to null for simple geometric mean",
                true,
                null));

        CatalogItem cItem = null;
        try {
            Constructor<AssetGeometricMeanAnalytic> ctor =
            		AssetGeometricMeanAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("geometricMean",
                    "Analytic returning the geometic mean of the user-specified AssetDoubleAnalytics" +
                    " instance",
                    ctor,
                    ParameterType.DOUBLE,
                    parameters);
        } catch (NoSuchMethodException ex) {
            // If the constructor lookup fails, the trace is printed and CATALOG_ITEM ends up null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
