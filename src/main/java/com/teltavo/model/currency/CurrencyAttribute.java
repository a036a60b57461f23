package com.teltavo.model.currency;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A named, dated value per currency, such as exchange rates or risk-free rates. As exchange rates
 * each value is the price of one unit of the currency in a common pivot currency, whose own rate
 * is 1.0 (for example USD 1.0, EUR 1.3: one euro costs 1.3 dollars).
 */
public class CurrencyAttribute extends LinkedHashMap<Currency, Double> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final LocalDate date;

	public CurrencyAttribute(String name, Map<Currency, Double> values, LocalDate date) {
		this.name = name;
		this.date = date;
		if (values != null) {
			putAll(values);
		}
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}
}
