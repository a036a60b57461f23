/*
 * Reports the share of non-null values that are strictly positive, in one pass or incrementally,
 * and ignores the time window. Example: 0.5, -0.1, 0 and null give 1 hit out of 3 counted, about
 * 0.333.
 */
package com.teltavo.ati.table.timeseries.reducer;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

public class HitRateReducer implements ItfSinglePeriodReducer<Double, Double> {

	/**
	 * Kept as doubles so the incremental ratio is a floating-point division.
	 */
	private double significantDays;
	private double totalDays;

	@Override
	public Double reduce(Map<LocalDate, Double> entriesByDay, double timeWindowInYears) {
		int totalDays = 0;
		int signficantDays = 0;
		for (Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
			Double value = entry.getValue();
			if (value == null) {
				continue;
			}
			totalDays++;
			if (value > 0) {
				signficantDays++;
			}
		}
		// No non-null values gives 0 rather than dividing by zero; zero itself counts as a miss.
		return totalDays == 0 ? 0d : (double) signficantDays / (double) totalDays;
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double value) {
		if (value == null) {
			return;
		}
		totalDays++;
		if (value > 0) {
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
		return new HitRateReducer();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
