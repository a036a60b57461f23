package com.teltavo.timeseries.enums;

/**
 * Frequency at which time-series periods are cut. Declared from finest to coarsest: callers
 * compare ordinals, so ENTIRE (one period over the whole range) stays last.
 */
public enum Frequency {
	DAILY, WEEKLY, MONTHLY, ENTIRE;

	/**
	 * Parses a name as stored by toString, ignoring case. Throws IllegalArgumentException for an
	 * unknown name.
	 */
	public static Frequency getFrequency(String name) {
		return valueOf(name.trim().toUpperCase());
	}
}
