package com.teltavo.ati.table.timeseries.reducer;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Reduces the daily values of one sub-period to a single value, either in one shot (reduce) or
 * incrementally (reset, addValueAndReduce per day, then getReducedValueAndScale).
 *
 * @param <T> type of the daily values
 * @param <V> type of the reduced value
 */
public interface ItfSinglePeriodReducer<T, V> {

	V reduce(Map<LocalDate, T> entriesByDay, double timeWindowInYears);

	/** Adds one sampled day's value, which may be null. */
	void addValueAndReduce(LocalDate date, T value);

	V getReducedValueAndScale(double timeWindowInYears);

	/** Clears the incremental state before a sub-period. */
	void reset(Collection<LocalDate> subPeriodDates);

	/** @return a new reducer with the same configuration and empty state */
	ItfSinglePeriodReducer<T, V> copy();
}
