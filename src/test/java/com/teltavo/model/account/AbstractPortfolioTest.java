/*
 * Checks how share-based, currency-based and weight-based portfolios compute a reference value in
 * a chosen base currency from a price attribute and a rate attribute. Two helpers build fresh
 * rates and prices for every call: USD at 1.0, EUR at 1.25, A priced at 2 USD and B at 4 EUR,
 * while C has no price at all. The tests cover a plain sum of positions, netting of a short
 * amount, a specific reference value overriding the computed one, and what a missing price does
 * with and without the lenient error handler.
 */
package com.teltavo.model.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;

class AbstractPortfolioTest {

	private static final LocalDate DATE = new LocalDate(2009, 1, 1);
	private static final Currency USD = new Currency("USD", "US Dollar");
	private static final Currency EUR = new Currency("EUR", "Euro");
	private static final Asset A = AssetFactory.getSimpleAsset("A");
	private static final Asset B = AssetFactory.getSimpleAsset("B");
	private static final Asset C = AssetFactory.getSimpleAsset("C");

	private static CurrencyAttribute rates() {
		// Rates are quoted against a base of 1.0, here USD. A value converts by multiplying with
		// its own rate and dividing by the target's rate: for example, 20 USD * 1.0 / 1.25 = 16
		// EUR.
		CurrencyAttribute rates = new CurrencyAttribute("exchangeRates", null, DATE);
		rates.put(USD, 1.0);
		rates.put(EUR, 1.25);
		return rates;
	}

	private static Attribute<CurrencyValue> prices() {
		Attribute<CurrencyValue> prices = Attribute.getInstance("price", "Price", DATE, UnitType.PRICE, CurrencyValue.class);
		prices.put(A, new CurrencyValue(USD, 2.0));
		prices.put(B, new CurrencyValue(EUR, 4.0));
		return prices;
	}

	/** Positions are valued in the base currency; a specific reference value wins and is converted too. */
	@Test
	void referenceValueIsTheValueInBaseCurrency() {
		ShareBasedPortfolio shares = new ShareBasedPortfolio("shares", null, DATE, null);
		shares.addAsset(A, 10.0);
		shares.addAsset(B, 5.0);
		// 10 * 2 USD = 16 EUR, plus 5 * 4 EUR
		assertEquals(36.0, shares.computeReferenceValue(false, prices(), EUR, rates(), null).getValue(), 1e-9);

		CurrencyBasedPortfolio longShort = new CurrencyBasedPortfolio("longShort", null, DATE, null);
		longShort.addAsset(A, USD, 100.0);
		longShort.addAsset(B, EUR, -40.0);
		// Currency-based holdings are amounts, not share counts. 100 USD plus -40 EUR, converted
		// at 1.25 into -50 USD, nets to 50 USD.
		CurrencyValue net = longShort.computeReferenceValue(false, prices(), USD, rates(), null);
		assertEquals(USD, net.getCurrency());
		assertEquals(50.0, net.getValue(), 1e-9);

		WeightBasedPortfolio weights = new WeightBasedPortfolio("weights", null, DATE, null);
		weights.addAsset(A, 0.25);
		weights.addAsset(B, 0.5);
		weights.setSpecificReferenceValue(new CurrencyValue(USD, 100.0));
		// The specific 100 USD replaces the computed value and is only converted: 100 * 1.0 / 1.25
		// = 80 EUR.
		assertEquals(80.0, weights.computeReferenceValue(false, prices(), EUR, rates(), null).getValue(), 1e-9);
		// currency holdings are weight times the specific reference value, in its currency
		assertEquals(UnitType.CURRENCY, weights.getCurrencyHoldings().getUnitType());
		assertEquals(USD, weights.getCurrencyHoldings().get(A).getCurrency());
		assertEquals(25.0, weights.getCurrencyHoldings().get(A).getValue(), 1e-9);
	}

	/** A missing price throws, gives null with the lenient handler, and does not matter once a specific value is set. */
	@Test
	void missingPrice() {
		ShareBasedPortfolio pf = new ShareBasedPortfolio("pf8", null, DATE, null);
		pf.addAsset(A, 10.0);
		pf.addAsset(C, 300.0);
		// C has no entry in the prices, so the default handler (passed as null) lets the failure
		// escape as an exception.
		assertThrows(AssetPriceNotFoundException.class, () -> pf.computeReferenceValue(false, prices(), USD, rates(), null));
		// With the lenient handler, the same failure yields a null result instead of an exception.
		assertNull(pf.computeReferenceValue(false, prices(), USD, rates(), DefaultErrorHandler.getLenientErrorHandler()));
		pf.setSpecificReferenceValue(new CurrencyValue(USD, 1234.0));
		assertEquals(1234.0, pf.computeReferenceValue(false, prices(), USD, rates(), null).getValue(), 1e-9);
	}
}
