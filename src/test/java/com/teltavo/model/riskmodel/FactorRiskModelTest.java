/*
 * Checks on the five-stock example model that specific risk enters the covariance squared and that
 * the inverse-covariance product undoes the covariance product. The model and its holdings come
 * from the shared example setup, which runs before the model is created.
 */
package com.teltavo.model.riskmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.example.analytics.BaseExample;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;

class FactorRiskModelTest {

	/**
	 * Specific risks are standard deviations: Delta = diag(s^2) in Q = B C B' + Delta, the same
	 * Delta whose inverse computeQinvVec applies, so Q (Q^-1 v) = v.
	 */
	@Test
	void specificRiskEntersSquared() {
		LocalDate date = new LocalDate(2008, 11, 30);
		BaseExample.setUp();
		FactorRiskModel frm = BaseExample.createFactorRiskModel(date);
		Map<Asset, Double> dell = BaseExample.getAttribute("h", "h", date, new double[] { 1, 0, 0, 0, 0 }, null);
		// Holding only the first stock, DELL, with weight 1 leaves 0.42 squared as the whole
		// specific variance.
		assertEquals(0.42 * 0.42, FactorRiskModelAnalytics.computeTotalSpecificVariance(frm, dell, 1.0), 1e-12);

		Map<Asset, Double> v = BaseExample.getAttribute("v", "v", date, new double[] { 0.1, -0.05, 0.08, 0.1, 0.05 }, null);
		Map<Asset, Double> qQinvV = FactorRiskModelAnalytics.computeQw(frm, FactorRiskModelAnalytics.computeQinvVec(frm, v));
		// Only the five example symbols are compared, each within 1e-9.
		for (String symbol : new String[] { "DELL", "MSFT", "IBM", "ORCL", "SAP" }) {
			assertEquals(v.get(new SimpleAsset(symbol)), qQinvV.get(new SimpleAsset(symbol)), 1e-9);
		}
	}
}
