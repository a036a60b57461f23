/*
 * Checks two risk decompositions: asset MCTRs weighted by holdings add up to total risk, and
 * factor MCTRs weighted by factor holdings give factor variance divided by total risk.
 */
package com.teltavo.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.example.analytics.BaseExample;

import java.util.Map;

import org.apache.commons.math3.linear.RealVector;
import org.junit.jupiter.api.Test;

class FactorRiskModelAnalyticsTest extends BaseExample {
	@Test
	void mctrWeightedHoldingsSumToTotalRisk() {
		setUp();
		double risk = FactorRiskModelAnalytics.computeTotalRisk(frm, holdings);
		// The tolerance scales with the risk, a relative error of one in a billion.
		assertEquals(risk, Analytics.computeInnerProduct(FactorRiskModelAnalytics.computeMCTR(frm, holdings, holdings.getAssets()), holdings), risk * 1e-9);

		// factor MCTRs weighted by factor holdings give the factor variance over total risk
		Map<String, Double> factorMctr = FactorRiskModelAnalytics.computeFactorMCTR(frm, holdings, holdings.getAssets());
		RealVector factorHoldings = FactorRiskModelAnalytics.computeFactorHoldings(frm, holdings);
		double weighted = 0;
		// Each factor's MCTR is paired with its holding through the model's factor index.
		for (Map.Entry<String, Double> e : factorMctr.entrySet())
			weighted += e.getValue() * factorHoldings.getEntry(frm.getFactorIndex(e.getKey()));
		assertEquals(FactorRiskModelAnalytics.computeFactorVariance(frm, factorHoldings) / risk, weighted, risk * 1e-9);
	}
}
