package com.teltavo.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The unit of an attribute's values. NUMBER and SHARES hold Double values, CURRENCY and PRICE
 * hold CurrencyValue values and TEXT holds String values.
 */
public enum UnitType {
	NUMBER, SHARES, CURRENCY, PRICE, TEXT;

	public static final Set<UnitType> DOUBLE_UNITS = Collections.unmodifiableSet(EnumSet.of(NUMBER, SHARES));
	public static final Set<UnitType> CURRENCY_VALUE_UNITS = Collections.unmodifiableSet(EnumSet.of(CURRENCY, PRICE));
	public static final Set<UnitType> STRING_UNITS = Collections.unmodifiableSet(EnumSet.of(TEXT));
}
