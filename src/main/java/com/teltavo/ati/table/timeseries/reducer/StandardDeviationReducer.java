package com.teltavo.ati.table.timeseries.reducer;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Sample standard deviation (over count - 1) of the non-null values, not annualised; fewer than
 * two values give 0. E.g. 1, null, 3 give sqrt(2).
 */
public class StandardDeviationReducer implements ItfSinglePeriodReducer<Double, Double> {

	private int count;
	private double sum;
	private double sumsqr;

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
			count++;
			sum += value;
			sumsqr += value * value;
		}
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		if (count < 2) {
			return 0d;
		}
		double avg = sum / count;
		return Math.sqrt((sumsqr - count * avg * avg) / (count - 1));
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		count = 0;
		sum = 0d;
		sumsqr = 0d;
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
