package com.teltavo.ati.table.timeseries;

import com.teltavo.timeseries.SinglePeriod;

/**
 * A value together with the period (row) it belongs to; either may be null.
 */
public final class PeriodValue<V> {

	private final SinglePeriod period;
	private final V value;

	public PeriodValue(SinglePeriod period, V value) {
		this.period = period;
		this.value = value;
	}

	public SinglePeriod getPeriod() {
		return period;
	}

	public V getValue() {
		return value;
	}
}
