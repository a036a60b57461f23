package com.teltavo.model.account;

/**
 * How a portfolio's reference value is computed when no specific reference value is set.
 */
public enum ReferenceValueType {
	/** Long minus short value of the positions other than futures, which carry no market value. */
	MARKET_VALUE,
	/** Long minus short value of all positions, futures at their notional value unless excluded. */
	NET_VALUE
}
