/*
 * Checks currency conversion through rates quoted against a pivot currency at 1.0: USD at 1.0, EUR
 * at 1.3 and GBP at 1.6, with DEM absent. It covers single values, whole holding attributes, and
 * conversion after the rates are rebased to another currency. A currency missing from the rates
 * raises an exception that reports it.
 */
package com.teltavo.model.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;

class ConverterTest {

	private static final Currency USD = new Currency("USD", "US Dollar");
	private static final Currency EUR = new Currency("EUR", "Euro");
	private static final Currency GBP = new Currency("GBP", "Pound Sterling");
	private static final Currency DEM = new Currency("DEM", "Deutsche Mark");

	private static CurrencyAttribute rates() {
		CurrencyAttribute rates = new CurrencyAttribute("exchangeRates", null, new LocalDate(2009, 1, 1));
		rates.put(USD, 1.0);
		rates.put(EUR, 1.3);
		rates.put(GBP, 1.6);
		return rates;
	}

	/** A rate is the pivot (USD) price of one unit: multiply by the source rate, divide by the target's. */
	@Test
	void convertsThroughPivotRates() {
		CurrencyAttribute rates = rates();
		assertEquals(130.0, Converter.convert(new CurrencyValue(EUR, 100.0), USD, rates).getValue(), 1e-9);
		// A new USD without a description still finds the USD rate, and 130 * 1.0 / 1.3 gives 100
		// EUR.
		assertEquals(100.0, Converter.convert(new CurrencyValue(new Currency("USD", null), 130.0), EUR, rates).getValue(), 1e-9);
		// GBP to EUR goes through the pivot: 100 * 1.6 = 160 USD, then divided by 1.3.
		assertEquals(160.0 / 1.3, Converter.convert(new CurrencyValue(GBP, 100.0), EUR, rates).getValue(), 1e-9);
		assertEquals(EUR, Converter.convert(new CurrencyValue(GBP, 100.0), EUR, rates).getCurrency());

		Attribute<CurrencyValue> holdings = Attribute.getInstance("pf", "pf", null, UnitType.CURRENCY, CurrencyValue.class);
		holdings.put(AssetFactory.getSimpleAsset("A1"), new CurrencyValue(USD, 1300.0));
		holdings.put(AssetFactory.getSimpleAsset("A3"), new CurrencyValue(EUR, 1400.0));
		// Each holding becomes a plain number in USD, and the unit type becomes NUMBER. For
		// example, 1400 EUR * 1.3 = 1820.
		Attribute<Double> inUsd = Converter.convertToDouble(holdings, USD, rates);
		assertEquals(UnitType.NUMBER, inUsd.getUnitType());
		assertEquals(1300.0, inUsd.get(AssetFactory.getSimpleAsset("A1")), 1e-9);
		assertEquals(1820.0, inUsd.get(AssetFactory.getSimpleAsset("A3")), 1e-9);
	}

	@Test
	void missingRateThrowsAndRebasingKeepsConversions() {
		CurrencyAttribute rates = rates();
		CurrencyAttributeConstituentNotFoundException e = assertThrows(CurrencyAttributeConstituentNotFoundException.class,
				() -> Converter.convert(new CurrencyValue(DEM, 1.0), USD, rates));
		// The exception carries the currency that had no rate.
		assertEquals(DEM, e.getMissingCurrency());

		// Rebasing makes EUR 1.0 and USD 1 / 1.3, which is every rate divided by EUR's. Rate
		// ratios stay the same, so conversions between any two currencies do not change.
		CurrencyAttribute eurBased = Converter.scaleToCurrency(rates, EUR);
		assertEquals(1.0, eurBased.get(EUR), 1e-12);
		assertEquals(1.0 / 1.3, eurBased.get(USD), 1e-12);
		assertEquals(Converter.convert(new CurrencyValue(GBP, 10.0), USD, rates).getValue(),
				Converter.convert(new CurrencyValue(GBP, 10.0), USD, eurBased).getValue(), 1e-9);
		// Rebasing to a currency absent from the rates fails with the same exception.
		assertThrows(CurrencyAttributeConstituentNotFoundException.class, () -> Converter.scaleToCurrency(rates, DEM));
	}
}
