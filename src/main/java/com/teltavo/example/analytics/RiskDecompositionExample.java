/*
 * Prints total risk for holdings, then decomposes their variance over the Market, Industry and
 * Country scheme. It prints both schemes, the variance map and the sum of the map's values, which
 * can be set against Total Vars.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationScheme;

import java.util.Map;

/**
 * This example shows a simple 2 level decomposition scheme
 */
public class RiskDecompositionExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		
        
        double totalVar = FactorRiskModelAnalytics.computeTotalVariance(frm, holdings);	
        double value = 0;
        for (Map.Entry<Asset, Double> entry : holdings.entrySet())
            value +=entry.getValue();  
        // Risk here is the standard deviation per unit held. With holdings summing to 3700,
        // totalRisk = sqrt(totalVar) / 3700. Holdings that sum to zero would divide by zero.
        double totalRisk = Math.sqrt(totalVar) / value;
        System.out.println("Value = " + value);
        System.out.println("Total Risk = " + totalRisk);
        
		RiskDecomposition decom = new RiskDecomposition(frm, scheme, true);
		ClassificationScheme newScheme = decom.getDecompositionScheme(false);
		Map<String,Double> varianceMap = decom.getVarianceMap(holdings, false);
		
		System.out.println("Total Vars = " + totalVar);

		System.out.println("Original Scheme:");
		System.out.println(scheme.toStringTree() + "\n");
		System.out.println("New Scheme:");
		System.out.println(newScheme.toStringTree() + "\n");
		System.out.println("Variance Data:");
		System.out.println(varianceMap);
		System.out.println("Sum of Map Values: " + Analytics.getSumOfElements(varianceMap));
		
	}
}
