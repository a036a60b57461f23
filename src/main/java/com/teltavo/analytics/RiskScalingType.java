package com.teltavo.analytics;

/**
 * How a risk over a period is scaled: annualized or over the whole (cumulative) period.
 */
public enum RiskScalingType {
	ANNUALIZED("Annualized"),
	CUMULATIVE("Cumulative");

	private final String name;

	RiskScalingType(String name) {
		this.name = name;
	}

	/**
	 * Return the display name of this enum type.
	 */
	public String toName() {
		return name;
	}
}
