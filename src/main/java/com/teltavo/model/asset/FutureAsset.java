package com.teltavo.model.asset;

import org.joda.time.LocalDate;

import com.teltavo.model.currency.Currency;

/**
 * A future on a composite; the composition attribute holds the constituents of its underlying.
 * The currency and expiry date are accepted but not used by this library (callers pass null).
 */
public class FutureAsset extends CompositeAsset {

	public FutureAsset(String symbol, Currency currency, LocalDate expiryDate, String compositionAttributeName) {
		super(symbol, compositionAttributeName);
	}
}
