package com.teltavo.ati.table.timeseries.reducer;

import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Compounds annual rates (such as a risk-free rate) sampled at the given frequency: each rate r
 * is turned into the per-sample return (1 + r)^(1 / periods per year) - 1, and these are
 * compounded and scaled as in CumulativeReturnReducer. E.g. 0.01 daily over 252 samples gives
 * 0.01 cumulative.
 */
public class AnnualizedReturnReducer extends CumulativeReturnReducer {

	private final Frequency samplingFrequency;
	private final double periodsPerYear;

	public AnnualizedReturnReducer(Frequency samplingFrequency, ReturnScalingType returnScalingType) {
		super(returnScalingType);
		this.samplingFrequency = samplingFrequency;
		this.periodsPerYear = TimeSeriesPeriodData.getNumPeriodsPerYear(samplingFrequency);
	}

	@Override
	public Double reduce(Map<LocalDate, Double> entriesByDay, double timeWindowInYears) {
		return super.reduce(Maps.transformValues(entriesByDay, this::toSampleReturn), timeWindowInYears);
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double value) {
		super.addValueAndReduce(date, toSampleReturn(value));
	}

	/** Null and NaN pass through, so the parent skips them. */
	private Double toSampleReturn(Double annualRate) {
		if (annualRate == null || Double.isNaN(annualRate)) {
			return annualRate;
		}
		return Math.pow(1 + annualRate, 1 / periodsPerYear) - 1;
	}

	@Override
	public ItfSinglePeriodReducer<Double, Double> copy() {
		return new AnnualizedReturnReducer(samplingFrequency, getReturnScalingType());
	}

	@Override
	public String toString() {
		return String.format("%s(%s,%s)", this.getClass().getSimpleName(), samplingFrequency, getReturnScalingType());
	}
}
