package com.teltavo.example.analytics;

import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.classification.ClassificationScheme;

import java.util.Map;

/**
 * Decomposes risk for user-designed factors into the standard components,
 * what's spanned and what's in the null space.
 */
public class UFRMDecompositionWithElaboratedNullSpaceExample extends BaseExample
{
	public static void main(String[] args)
	{
		BaseExample.setUp();
		// Decomposes over market-cap buckets rather than factor groups; each asset sits in exactly
		// one bucket.
		RiskDecomposition decom = new RiskDecomposition(frm, mcapClassification, true);
		ClassificationScheme newScheme = decom.getDecompositionScheme(false);
		// The false flag matches the one given to getDecompositionScheme above, so the map keys
		// match the printed scheme.
		Map<String,Double> varianceMap = decom.getVarianceMap(holdings, false);
		
		System.out.println("Scheme:");
		System.out.println(newScheme.toStringTree() + "\n");
		System.out.println("Variance Data:");
		System.out.println(varianceMap);
	}
}
