package com.teltavo.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.example.ati.SampleDataController;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.riskmodel.FactorRiskModel;

class EntityRollForwardTest {

	/** A date without data takes the latest data of up to numRollForwardDays days before it. */
	@Test
	void lookupRollsBackUpToTheLimit() {
		LocalDate date = new LocalDate("2009-06-01");
		InMemoryDataController dc = new InMemoryDataController();
		dc.saveAttribute(Attribute.getDoubleInstance("beta", null, date.minusDays(2), UnitType.NUMBER));
		dc.saveAttribute(Attribute.getDoubleInstance("beta", null, date.minusDays(3), UnitType.NUMBER));

		assertEquals(date.minusDays(2), EntityRollForward.getAttribute(dc, "beta", null, date, 2).getRollForwardObject().getDate());
		assertNull(EntityRollForward.getAttribute(dc, "beta", null, date, 1).getRollForwardObject());
	}

	/** A model asked for in another base currency has its currency factors taken relative to that currency. */
	@Test
	void riskModelIsRebasedToTheBaseCurrency() {
		IDataController dc = SampleDataController.getInstance();
		Currency eur = dc.getCurrency("EUR");
		FactorRiskModel frm = EntityRollForward.getFactorRiskModel(dc, "GlobalRiskModel", eur, null, SampleDataController.DATE, 0)
				.getRollForwardObject();

		assertEquals(eur, frm.getBaseCurrency());
		// var(USD - EUR) = 1 + 1; the EUR factor itself is now constant
		assertEquals(2.0, frm.getCovariance("USD", "USD"), 1e-12);
		assertEquals(0.0, frm.getCovariance("EUR", "EUR"), 1e-12);
		assertEquals(0.024, frm.getCovariance("factor1", "factor1"), 1e-12);
	}
}
