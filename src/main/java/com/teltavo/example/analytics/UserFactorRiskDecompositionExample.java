package com.teltavo.example.analytics;

import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.classification.ClassificationScheme;

/**
 * Decomposes risk for user-designed factors into the standard components,
 * what's spanned and what's in the null space.
 */
public class UserFactorRiskDecompositionExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		// Same setup as the null-space example, but with true passed to both the scheme call and
		// the variance call.
		RiskDecomposition decom = new RiskDecomposition(frm, mcapClassification, true);
		ClassificationScheme newScheme = decom.getDecompositionScheme(true);
		System.out.println("Scheme:");
		System.out.println(newScheme.toStringTree() + "\n");
		System.out.println("Variance Data:");
		System.out.println(decom.getVarianceMap(holdings, true));
	}
}
