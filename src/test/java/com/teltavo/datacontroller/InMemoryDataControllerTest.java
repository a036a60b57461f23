package com.teltavo.datacontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.teltavo.example.ati.SampleDataController;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;

class InMemoryDataControllerTest {

	private static final LocalDate DATE = SampleDataController.DATE;

	/** The sample fixture is saved and served back: every asset in order, the last save of an id and date wins, exposures come from the saved model. */
	@Test
	void sampleFixtureIsServed() {
		IDataController dc = SampleDataController.getInstance();

		assertEquals("[A1, A2, A3, A4, A5, A6, Cash, Custom Composite Asset, DEIF, DIA, LONGSHORT, QQQQ, S&P5, Unresolved]",
				dc.getAssetSet().toString());
		assertEquals("Custom GlobalRiskModel.Custom Common Factors",
				dc.getClassification("RMTestModelClassification", DATE).getClassificationScheme().getName());
		assertEquals(ImmutableSet.of("USD", "EUR"), dc.getFactorExposures("GlobalRiskModel", ImmutableSet.of("USD", "EUR"), DATE, null).keySet());
		assertEquals("USD", dc.getFactorExposure("GlobalRiskModel", "USD", DATE, null).getName());
	}

	/** Lookups match the exact date; "Beta" is saved on DATE and on the day before with other values. */
	@Test
	void lookupsMatchTheExactDate() {
		IDataController dc = SampleDataController.getInstance();
		Asset a1 = SampleDataController.A1;

		assertEquals(1.1, dc.getAttribute("Beta", DATE).get(a1));
		assertEquals(2.1, dc.getAttribute("Beta", DATE.minusDays(1)).get(a1));
		assertNull(dc.getAttribute("Beta", DATE.plusDays(1)));
		assertEquals(Lists.newArrayList(DATE.minusDays(1), DATE),
				Lists.newArrayList(dc.getAttributeDateRange("Beta", DATE.minusDays(5), DATE.plusDays(5))));
		Set<Asset> restricted = ImmutableSet.of(a1);
		assertEquals(restricted, dc.getAttribute("Beta", DATE, restricted).keySet());
	}
}
