/*
 * Checks that the variance map from RiskDecomposition adds up at every level: total into factor
 * plus specific, factor into the group parts plus a covariance term, and a group into its factors
 * plus its own covariance term. The frm, holdings, scheme, simpleScheme and marketPortfolio fields
 * come from BaseExample.
 */
package com.teltavo.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.example.analytics.BaseExample;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Uses the example fixture: Market {factor1}, Industry {factor2, factor3}, Country {factor4}. */
class RiskDecompositionTest extends BaseExample {
	@Test
	void varianceMapPartsAddUpToTotalVariance() {
		// setUp is called directly so that the fixture fields are filled before use.
		setUp();
		double total = FactorRiskModelAnalytics.computeTotalVariance(frm, holdings);
		// The tolerance is relative, 1e-9 of the total variance, so it scales with the size of the
		// portfolio.
		double tol = total * 1e-9;
		Map<String, Double> v = new RiskDecomposition(frm, scheme, true).getVarianceMap(holdings, false);
		assertEquals(total, v.get("Total"), tol);
		assertEquals(total, v.get("Factor") + v.get("Specific"), tol);
		assertEquals(v.get("Factor"), v.get("Market") + v.get("Industry") + v.get("Country") + v.get("Factor-Covariance"), tol);
		assertEquals(v.get("Industry"), v.get("factor2") + v.get("factor3") + v.get("Industry-Covariance"), tol);

		// With the flags reversed, the factor variance is the plain sum of the four single factors
		// and also of the three groups, with no covariance entry in either sum.
		Map<String, Double> cov = new RiskDecomposition(frm, scheme, false).getVarianceMap(holdings, true);
		assertEquals(cov.get("Factor"), cov.get("factor1") + cov.get("factor2") + cov.get("factor3") + cov.get("factor4"), tol);
		assertEquals(cov.get("Factor"), cov.get("Market") + cov.get("Industry") + cov.get("Country"), tol);

		// The overload that takes marketPortfolio adds a "Market Timing" part; together with
		// factor and specific it makes up the total.
		Map<String, Double> mt = new RiskDecomposition(frm, simpleScheme, true).getVarianceMap(holdings, marketPortfolio, false);
		assertEquals(total, mt.get("Total"), tol);
		assertEquals(total, mt.get("Market Timing") + mt.get("Factor") + mt.get("Specific"), tol);
	}
}
