package com.teltavo.model.currency;

/**
 * Thrown when a currency has no value in a currency attribute, e.g. no exchange rate.
 */
public class CurrencyAttributeConstituentNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Currency missingCurrency;

	public CurrencyAttributeConstituentNotFoundException(Currency missingCurrency, CurrencyAttribute attribute) {
		super("No value for currency " + missingCurrency.getID() + " in " + attribute.getName());
		this.missingCurrency = missingCurrency;
	}

	public Currency getMissingCurrency() {
		return missingCurrency;
	}
}
