/*
 * Checks two transformations of the example factor risk model: shifting its focus to countries,
 * and building a user-factor pack from a classification. Each must leave total and factor variance
 * unchanged for two fixed holdings, one long-only and one with a short position. A shared helper
 * compares both holdings against the original model. The model and holdings are built once for the
 * class, after the example setup has run.
 */
package com.teltavo.model.riskmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.example.analytics.BaseExample;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;

class FactorRiskModelUtilsTest {

	private static final LocalDate DATE = new LocalDate(2008, 11, 30);
	private static FactorRiskModel frm;
	private static Map<Asset, Double> holdings;
	private static Map<Asset, Double> other;

	@BeforeAll
	static void setUp() {
		BaseExample.setUp();
		frm = BaseExample.createFactorRiskModel(DATE);
		holdings = BaseExample.getAttribute("h", "h", DATE, new double[] { 1100, 1300, 700, 0, 600 }, null);
		other = BaseExample.getAttribute("o", "o", DATE, new double[] { -200, 50, 900, 400, 10 }, null);
	}

	/**
	 * Both holdings must give the same total variance, and the same factor variance at scale 1.0,
	 * under the original and the changed model, within 1e-6.
	 */
	private static void assertSameVariances(FactorRiskModel changed) {
		for (Map<Asset, Double> h : Lists.newArrayList(holdings, other)) {
			assertEquals(FactorRiskModelAnalytics.computeTotalVariance(frm, h), FactorRiskModelAnalytics.computeTotalVariance(changed, h), 1e-6);
			assertEquals(FactorRiskModelAnalytics.computeFactorVariance(frm, h, 1.0), FactorRiskModelAnalytics.computeFactorVariance(changed, h, 1.0), 1e-6);
		}
	}

	/** The country focus moves the market return into the country factors and keeps names and every variance. */
	@Test
	void focusShiftKeepsFactorNamesAndVariance() {
		ClassificationScheme scheme = BaseExample.createClassificationScheme(DATE);
		// The shift returns a pair, and getLeft takes the shifted model out of it.
		FactorRiskModel shifted = FactorRiskModelUtils.getShiftedFocusFactorRiskModel(frm, scheme, null, FactorRiskModelUtils.FactorRiskModelFocus.COUNTRY_FOCUS).getLeft();
		assertEquals(Lists.newArrayList(frm.getFactorNames()), Lists.newArrayList(shifted.getFactorNames()));
		assertSameVariances(shifted);
		// factor1 is the market, factor4 the only country factor: MSFT's market exposure 0.8 loses its country exposure 1
		assertEquals(0.8 - 1.0, shifted.getFactorExposure("factor1", new SimpleAsset("MSFT")), 1e-12);
		// The country factor's own variance differs in the shifted model even though every
		// portfolio variance checked above matches.
		assertNotEquals(frm.getCovariance("factor4", "factor4"), shifted.getCovariance("factor4", "factor4"));
	}

	/** User factors plus the "Unexplained" residual factors reproduce the model's variances. */
	@Test
	void userFactorPackKeepsVarianceAndMarksNullSpace() {
		UserFactorRiskModelPack pack = FactorRiskModelUtils.buildUserFactorRiskModelPack(frm, null, BaseExample.createClassification(DATE));
		assertSameVariances(pack.getFactorRiskModel());
		ClassificationScheme scheme = pack.getFactorScheme();
		// Every leaf of the pack's factor scheme names a factor of the pack's model.
		for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(scheme)) {
			assertTrue(pack.getFactorRiskModel().getFactorNames().contains(leaf.getName()));
		}
		ClassificationNode unexplained = ClassificationUtils.getClassificationNodeByName("Unexplained", scheme.getRoot());
		// Four residual factors hang under the node named Unexplained. Together with the user
		// factors, they make seven factors in all.
		assertEquals(4, unexplained.getChildren().size());
		assertEquals(7, pack.getFactorRiskModel().getFactorCount());
	}
}
