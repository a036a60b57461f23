/*
 * Holds an immutable pair of period and key object and gives it value equality, so two keys built
 * from equal parts find the same map entry.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.timeseries.SinglePeriod;

import java.util.Objects;

/**
 * Row key of time series tables: a period and an optional key object (asset, node, ...).
 */
public final class TimeSeriesRowKey<K> {

	private final SinglePeriod period;
	private final K keyObject;

	public TimeSeriesRowKey(SinglePeriod period, K keyObject) {
		this.period = period;
		this.keyObject = keyObject;
	}

	public SinglePeriod getKeyPeriod() {
		return period;
	}

	public K getKeyObject() {
		return keyObject;
	}

	@Override
	public boolean equals(Object o) {
		// The check uses the raw type, so type arguments play no part in equality, and null is
		// rejected here.
		if (!(o instanceof TimeSeriesRowKey)) {
			return false;
		}
		TimeSeriesRowKey<?> other = (TimeSeriesRowKey<?>) o;
		// Objects.equals lets a null period or key object match only another null.
		return Objects.equals(period, other.period) && Objects.equals(keyObject, other.keyObject);
	}

	@Override
	public int hashCode() {
		return Objects.hash(period, keyObject);
	}
}
