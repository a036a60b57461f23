/*
 * Checks that attribute lookups in the sample data controller match the exact date: a date without
 * data gives null rather than an earlier value, a date range lists only dates that have data, and
 * the asset-restricted lookup keeps only the requested keys.
 */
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

	/** Lookups match the exact date; "Beta" is saved on DATE and on the day before with other values. */
	@Test
	void lookupsMatchTheExactDate() {
		IDataController dc = SampleDataController.getInstance();
		Asset a1 = SampleDataController.A1;

		assertEquals(1.1, dc.getAttribute("Beta", DATE).get(a1));
		// The day before DATE has its own value, so the two lookups tell the two dates apart.
		assertEquals(2.1, dc.getAttribute("Beta", DATE.minusDays(1)).get(a1));
		// There is nothing on the following day, so the result is null instead of the latest
		// earlier data.
		assertNull(dc.getAttribute("Beta", DATE.plusDays(1)));
		// The window of five days on either side returns exactly the two saved dates, in ascending
		// order.
		assertEquals(Lists.newArrayList(DATE.minusDays(1), DATE),
				Lists.newArrayList(dc.getAttributeDateRange("Beta", DATE.minusDays(5), DATE.plusDays(5))));
		Set<Asset> restricted = ImmutableSet.of(a1);
		// The overload that takes an asset set limits the returned keys to that set.
		assertEquals(restricted, dc.getAttribute("Beta", DATE, restricted).keySet());
	}
}
