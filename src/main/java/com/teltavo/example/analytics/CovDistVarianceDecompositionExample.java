/*
 * Decomposes the variance of holdings over the Market, Industry and Country groups of the shared
 * scheme. It prints the decomposition tree, then one "name: value" line for each variance map
 * entry.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.RiskDecomposition;

import java.util.Map;

/**
 * This example shows a simple 2 level decomposition scheme
 */
public class CovDistVarianceDecompositionExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		RiskDecomposition decom = new RiskDecomposition(frm, scheme, false);
		System.out.println(decom.getDecompositionScheme(true).toStringTree());
		Map<String,Double> varianceMap = decom.getVarianceMap(holdings, true);
		System.out.println("\nVariance Data:");
		for (Map.Entry<String,Double> e : varianceMap.entrySet())
			System.out.println(e.getKey() + ": " +  e.getValue());
		
	}
}
