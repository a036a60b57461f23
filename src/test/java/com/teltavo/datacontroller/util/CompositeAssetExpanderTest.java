/*
 * Expands a holdings attribute that mixes plain assets, composites, a future and one composite
 * with no composition into their constituents on the sample data. It then checks selected
 * constituent totals and that the composite which could not be resolved is reported and left out.
 */
package com.teltavo.datacontroller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.teltavo.example.ati.SampleDataController;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.timeseries.CompositeRollForwardHelper;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Maps;

class CompositeAssetExpanderTest {

	/**
	 * 100 DIA (weights of "DowComposite") + 10 S&P5 (share counts, every price 1) - 10 Cash expand
	 * to the ResolvedCompositeAccount of the fixture, e.g. A2 = 100 * 0.1 + 10 * 20 = 210. A future
	 * expands through its composite; "Unresolved" has no composition and is skipped.
	 */
	@Test
	void compositesExpandIntoTheirConstituents() {
		IDataController dc = SampleDataController.getInstance();
		Attribute<Double> holdings = Attribute.getDoubleInstance("holdings", null, SampleDataController.DATE, UnitType.NUMBER);
		holdings.put(dc.getAsset("DIA"), 100.0);
		holdings.put(dc.getAsset("S&P5"), 10.0);
		holdings.put(dc.getAsset("Cash"), -10.0);
		holdings.put(dc.getAsset("DEIF"), 10.0);
		holdings.put(dc.getAsset("Unresolved"), 5.0);
		// getExpandedAttribute fills this map with each composite it could not expand and the
		// exception raised for it.
		Map<CompositeAsset, RuntimeException> skipped = Maps.newHashMap();

		// The roll-forward helper reads the "price" attribute with gross returns and is what the
		// expander uses to get each composite's constituents.
		Attribute<Double> expanded = new CompositeAssetExpander(new CompositeRollForwardHelper(dc, "price", 0,
				AssetReturnStrategy.GROSS_RETURN)).getExpandedAttribute(holdings, skipped);

		assertEquals(100.0, expanded.get(dc.getAsset("A1")), 1e-9);
		// DEIF, a future of 10, adds 10 × 0.1 through its composite, so A2 is 210 + 1 = 211.
		assertEquals(210.0 + 10 * 0.1, expanded.get(dc.getAsset("A2")), 1e-9);
		// Likewise A5 is 540 + 10 × 0.4 = 544.
		assertEquals(540.0 + 10 * 0.4, expanded.get(dc.getAsset("A5")), 1e-9);
		// The direct -10 Cash and the cash the composites bring in cancel to exactly zero.
		assertEquals(0.0, expanded.get(dc.getAsset("Cash")), 1e-9);
		assertFalse(expanded.containsKey(dc.getAsset("Unresolved")));
		assertEquals(1, skipped.size());
		assertEquals("Unresolved", skipped.keySet().iterator().next().getSymbol());
	}
}
