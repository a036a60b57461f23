/*
 * Averages the absolute values of a Double series, skipping nulls. It works either in one pass
 * over a date map or incrementally through reset, addValueAndReduce and getReducedValueAndScale,
 * and the time window is ignored. Example: -2, 4 and null give (2 + 4) / 2 = 3.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

public class AverageAbsoluteValueReducer implements ItfSinglePeriodReducer<Double, Double> {

	private double absoluteValue = 0d;
	private int periodCount = 0;

	@Override
	public Double reduce(Map<LocalDate, Double> periodValues, double timeWindowInYears) {
		Preconditions.checkNotNull(periodValues, "AverageAbsoluteValueReducer period values cannot be null.");
		Double absNetValue = 0d;
		int periodCount = 0;
		for (Map.Entry<LocalDate, Double> entry : periodValues.entrySet()) {
			Double value = entry.getValue();
			if (value == null) {
				continue;
			}
			periodCount++;
			absNetValue += Math.abs(value.doubleValue());
		}
		// With no non-null values the sum 0 is divided by 1, so an empty or all-null input gives 0
		// rather than NaN.
		return absNetValue / (periodCount == 0 ? 1 : periodCount);
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double value) {
		if (value == null) {
			return;
		}
		absoluteValue = absoluteValue + Math.abs(value.doubleValue());
		periodCount++;
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		return absoluteValue / (periodCount == 0 ? 1 : periodCount);
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		absoluteValue = 0d;
		periodCount = 0;
	}

	@Override
	public ItfSinglePeriodReducer<Double, Double> copy() {
		// The copy starts empty; running totals are not carried over.
		return new AverageAbsoluteValueReducer();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
