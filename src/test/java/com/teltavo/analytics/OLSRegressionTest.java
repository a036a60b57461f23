/*
 * Checks that the least-squares fit on a fixture with a known linear relation recovers its
 * coefficients and fit statistics, and that rerunning with a significance level keeps only the
 * significant predictors.
 */
package com.teltavo.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OLSRegressionTest {
	/** ols-regression.csv holds y = 2 x1 - 0.5 x2 + noise below 0.01; x3 is unrelated. */
	@Test
	void recoversCoefficientsAndStepwiseDropsUnrelatedPredictor() throws Exception {
		// The classpath resource is turned into a URI and then a File, so the constructor gets a
		// filesystem path; "y" names the response column.
		OLSRegression ols = new OLSRegression(new File(getClass().getResource("/ols-regression.csv").toURI()).getPath(), "y");
		ols.runRegression();
		Map<String, Double> beta = ols.getBeta();
		assertEquals(2.0, beta.get("x1"), 0.005);
		assertEquals(-0.5, beta.get("x2"), 0.005);
		assertEquals(0.0, beta.get("x3"), 0.005);
		// A t-statistic above 100 for x1 and a p-value above 0.5 for x3 separate the real
		// predictor from the unrelated one.
		assertTrue(ols.getTStat().get("x1") > 100 && ols.getPValue().get("x3") > 0.5);
		assertTrue(ols.getR2() > 0.9999);

		// The same object is refitted with a 0.05 level, and afterwards its beta map holds exactly
		// x1 and x2.
		ols.runRegression(0.05);
		assertEquals(Set.of("x1", "x2"), ols.getBeta().keySet());
	}
}
