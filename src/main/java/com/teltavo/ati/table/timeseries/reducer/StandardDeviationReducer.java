/*
 * Collects the non-null daily values of one sub-period in a list and takes the square root of
 * their sample variance from Analytics. Incremental use keeps adding to the list until reset.
 * reduce feeds a fresh instance and leaves this one untouched.
 */
package com.teltavo.ati.table.timeseries.reducer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

import com.google.common.collect.Lists;
import com.teltavo.analytics.Analytics;

/**
 * Sample standard deviation (over count - 1) of the non-null values, not annualised; fewer than
 * two values give 0. E.g. 1, null, 3 give sqrt(2).
 */
public class StandardDeviationReducer implements ItfSinglePeriodReducer<Double, Double> {

	private final List<Double> values = Lists.newArrayList();

	@Override
	public Double reduce(Map<LocalDate, Double> entriesByDay, double timeWindowInYears) {
		StandardDeviationReducer reducer = new StandardDeviationReducer();
		for (Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
			reducer.addValueAndReduce(entry.getKey(), entry.getValue());
		}
		return reducer.getReducedValueAndScale(timeWindowInYears);
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double value) {
		if (value != null) {
			values.add(value);
		}
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		// The time window is not used, so the result is not scaled. For example, 2, 4, 6 have mean
		// 4 and squared deviations summing to 8, so the variance is 8 / 2 = 4 and the result is 2.
		return Math.sqrt(Analytics.computeSampleVariance(values));
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		values.clear();
	}

	@Override
	public ItfSinglePeriodReducer<Double, Double> copy() {
		return new StandardDeviationReducer();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
