/*
 * Computes total risk for holdings, then decomposes their variance over the Style and Industry
 * scheme relative to marketPortfolio. It prints both schemes and the variance map.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationScheme;

import java.util.Map;

/**
 * This example shows a simple 2 level decomposition scheme,
 * decomposed relative to a market portfolio.
 */
public class ThreeWayRiskDecompositionWithMarketTimingExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		
        
        double totalVar = FactorRiskModelAnalytics.computeTotalVariance(frm, holdings);	
        double value = 0;
        for (Map.Entry<Asset, Double> entry : holdings.entrySet())
            value +=entry.getValue();  
        // holdings sum to 3700, so totalRisk = sqrt(totalVar) / 3700. marketPortfolio (700, 700,
        // 700, 800, 800) sums to the same 3700.
        double totalRisk = Math.sqrt(totalVar) / value;
        System.out.println("Value = " + value);
        System.out.println("Total Risk = " + totalRisk);
        
		RiskDecomposition decom = new RiskDecomposition(frm, simpleScheme, true);
		// The scheme and the variance map are both taken relative to the same marketPortfolio.
		ClassificationScheme newScheme = decom.getDecompositionScheme(marketPortfolio, false);
		Map<String,Double> varianceMap = decom.getVarianceMap(holdings, marketPortfolio, false);
		
		System.out.println("Total Vars = " + totalVar);

		System.out.println("Original Scheme:");
		System.out.println(simpleScheme.toStringTree() + "\n");
		System.out.println("New Scheme:");
		System.out.println(newScheme.toStringTree() + "\n");
		System.out.println("Variance Data:");
		System.out.println(varianceMap);
	}
}
