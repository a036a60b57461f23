/*
 * Counts the non-null daily values of one sub-period that pass the threshold and divides by the
 * count of non-null values. The counters live in the instance, so incremental use needs reset
 * before each sub-period. reduce works on a throwaway instance and leaves them alone.
 */
package com.teltavo.ati.table.timeseries.reducer;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Fraction of non-null values whose absolute value is strictly above the threshold. For example
 * with 2.0 the values 3, -2.5, 1, null give 2 / 3; no values give 0.
 */
public class SignificantDayReducer implements ItfSinglePeriodReducer<Double, Double> {

	private final double threshold;
	private double significantDays;
	private double totalDays;

	public SignificantDayReducer(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public Double reduce(Map<LocalDate, Double> entriesByDay, double timeWindowInYears) {
		SignificantDayReducer reducer = new SignificantDayReducer(threshold);
		for (Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
			reducer.addValueAndReduce(entry.getKey(), entry.getValue());
		}
		return reducer.getReducedValueAndScale(timeWindowInYears);
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double value) {
		if (value == null) {
			return;
		}
		// A NaN still adds to the total but never to the significant count, since any comparison
		// with NaN is false.
		totalDays++;
		// The test is strictly above: with threshold 2.0, a value of -2.0 is counted but is not
		// significant.
		if (Math.abs(value) > threshold) {
			significantDays++;
		}
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		return totalDays == 0 ? 0d : significantDays / totalDays;
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		totalDays = 0;
		significantDays = 0;
	}

	@Override
	public ItfSinglePeriodReducer<Double, Double> copy() {
		return new SignificantDayReducer(threshold);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", this.getClass().getSimpleName(), threshold);
	}
}
