/*
 * Checks that EntityRollForward.getAttribute, given a date with no saved data, takes the nearest
 * earlier date within the day limit, and returns no roll-forward object past it.
 */
package com.teltavo.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.Attribute;

class EntityRollForwardTest {

	/** A date without data takes the latest data of up to numRollForwardDays days before it. */
	@Test
	void lookupRollsBackUpToTheLimit() {
		LocalDate date = new LocalDate("2009-06-01");
		InMemoryDataController dc = new InMemoryDataController();
		dc.saveAttribute(Attribute.getDoubleInstance("beta", null, date.minusDays(2), UnitType.NUMBER));
		// The older copy, three days back, checks that the nearest date wins.
		dc.saveAttribute(Attribute.getDoubleInstance("beta", null, date.minusDays(3), UnitType.NUMBER));

		assertEquals(date.minusDays(2), EntityRollForward.getAttribute(dc, "beta", null, date, 2).getRollForwardObject().getDate());
		// A one-day limit cannot reach the data two days back.
		assertNull(EntityRollForward.getAttribute(dc, "beta", null, date, 1).getRollForwardObject());
	}

}
