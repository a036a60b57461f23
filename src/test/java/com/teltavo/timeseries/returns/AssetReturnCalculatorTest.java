/*
 * Checks that the gross-return calculator from AssetReturnCalculatorFactory divides an asset's
 * price on the later date by its price on the earlier date, reading the prices from attributes
 * saved in an in-memory data controller.
 */
package com.teltavo.timeseries.returns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

class AssetReturnCalculatorTest {

	/** The gross return is the price on the later day over the price on the earlier one. */
	@Test
	void grossReturnIsThePriceRatio() {
		Asset a = AssetFactory.getSimpleAsset("A");
		Currency usd = new Currency("USD", null);
		LocalDate from = new LocalDate("2009-06-01");
		InMemoryDataController dc = new InMemoryDataController();
		// Day 0 prices A at 10.0 and day 1 at 12.0, each in its own price attribute for that date.
		for (int day = 0; day < 2; day++) {
			Attribute<CurrencyValue> prices = Attribute.getInstance("price", null, from.plusDays(day), UnitType.PRICE, CurrencyValue.class);
			prices.put(a, new CurrencyValue(usd, 10.0 + 2.0 * day));
			dc.saveAttribute(prices);
		}
		AssetReturnCalculator calc = AssetReturnCalculatorFactory.getAssetReturnCalculator(AssetReturnStrategy.GROSS_RETURN, "price", dc, 0);

		// 12.0 / 10.0 gives the expected 1.2; the small tolerance absorbs floating-point rounding.
		assertEquals(1.2, calc.getReturns(Collections.singleton(a), from, from.plusDays(1)).get(a), 1e-12);
	}
}
