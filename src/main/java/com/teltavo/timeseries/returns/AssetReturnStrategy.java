package com.teltavo.timeseries.returns;

/**
 * How asset returns are derived from prices. GROSS_RETURN is the price ratio P(to) / P(from).
 */
public enum AssetReturnStrategy {
	GROSS_RETURN;

	/**
	 * Parses a name as stored by toString, ignoring case. Throws IllegalArgumentException for an
	 * unknown name.
	 */
	public static AssetReturnStrategy getAssetReturnStrategy(String name) {
		return valueOf(name.trim().toUpperCase());
	}
}
