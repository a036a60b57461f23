/*
 * Pairs a currency with a double amount; both are fixed at construction.
 */
package com.teltavo.model.currency;

/**
 * An amount in a currency.
 */
public final class CurrencyValue {

	private final Currency currency;
	private final double value;

	public CurrencyValue(Currency currency, double value) {
		this.currency = currency;
		this.value = value;
	}

	public Currency getCurrency() {
		return currency;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		// An amount 1.3 in USD prints as "1.3 USD", since Currency prints its code.
		return value + " " + currency;
	}
}
