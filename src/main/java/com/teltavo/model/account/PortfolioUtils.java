package com.teltavo.model.account;

import com.teltavo.model.utils.FuzzyDoubleComparator;

/**
 * Helpers for portfolio holdings.
 */
public final class PortfolioUtils {

	private PortfolioUtils() {
	}

	/**
	 * True when the value is zero within 1e-12, e.g. to avoid dividing by it.
	 */
	public static boolean isZeroHoldingValue(double value) {
		return FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(value);
	}
}
