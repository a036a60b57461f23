/*
 * Checks that a decomposition sums factor contributions and exposures within each scheme group,
 * and that with a market portfolio a Market Timing exposure of beta times 3700 is split off,
 * leaving residual holdings with zero beta.
 */
package com.teltavo.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.example.analytics.BaseExample;

import java.util.Map;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.junit.jupiter.api.Test;

class ContributionDecompositionTest extends BaseExample {
	@Test
	void groupsSumTheirFactorsAndMarketPartIsSplitOff() {
		setUp();
		// The expected Industry values assume factor2 and factor3 sit at the indexes holding .2
		// and .3.
		RealVector returns = new ArrayRealVector(new double[] {.1, .2, .3, .4});
		RealVector exposures = FactorRiskModelAnalytics.computeFactorHoldings(frm, holdings);
		int f2 = frm.getFactorIndex("factor2"), f3 = frm.getFactorIndex("factor3");
		// Without a market portfolio nothing is split off, so Factor equals the full
		// exposure-return product.
		ContributionDecomposition cd = new ContributionDecomposition(frm, holdings, null, returns, 3700);
		Map<String, Double> contributions = cd.getContributions(scheme);
		assertEquals(exposures.dotProduct(returns), contributions.get("Factor"), 1e-9);
		// Industry contribution is each exposure times its return, summed over factor2 and
		// factor3.
		assertEquals(exposures.getEntry(f2) * .2 + exposures.getEntry(f3) * .3, contributions.get("Industry"), 1e-9);
		assertEquals(exposures.getEntry(f2) + exposures.getEntry(f3), cd.getExposures(scheme).get("Industry"), 1e-9);

		ContributionDecomposition withMarket = new ContributionDecomposition(frm, holdings, marketPortfolio, returns, 3700);
		assertEquals(withMarket.getPredBeta() * 3700, withMarket.getExposures(scheme).get("Market Timing"), 1e-9);
		// the residual left after taking out beta times the market has no beta to the market
		assertEquals(0, FactorRiskModelAnalytics.computePredictedBeta(frm, marketPortfolio, withMarket.getResidualHoldings()), 1e-9);
	}
}
