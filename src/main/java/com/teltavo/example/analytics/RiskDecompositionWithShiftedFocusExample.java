/*
 * Decomposes the variance of holdings using the shared scheme, passing COUNTRY_FOCUS in place of a
 * boolean flag. It prints the original scheme, the resulting scheme and the variance map.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

/**
 * This example shows a decomposition scheme with the focus shifted to the country factors.
 */
public class RiskDecompositionWithShiftedFocusExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		// In this scheme the Country group holds only factor4.
		RiskDecomposition decom = new RiskDecomposition(frm, scheme, FactorRiskModelUtils.FactorRiskModelFocus.COUNTRY_FOCUS);
		System.out.println("Original Scheme:");
		System.out.println(scheme.toStringTree() + "\n");
		System.out.println("New Scheme:");
		System.out.println(decom.getDecompositionScheme(false).toStringTree() + "\n");
		System.out.println("Variance Data:");
		System.out.println(decom.getVarianceMap(holdings, false));
	}
}
