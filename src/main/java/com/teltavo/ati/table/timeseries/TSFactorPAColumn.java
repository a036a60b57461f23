/*
 * Declares a time series column for factor performance attribution values through three
 * constructors that chain from the shortest to the longest. Each part left out is passed on as
 * null, so every instance reaches TimeSeriesColumn through the five-argument call. The class adds
 * no state or behaviour of its own.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.table.TimeSeriesColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Time series column of factor-based performance attribution values keyed by factor or node name.
 */
public class TSFactorPAColumn extends TimeSeriesColumn<PAFactorAnalytic> {

	public TSFactorPAColumn(String name, PAFactorAnalytic analytic) {
		this(name, analytic, null, null, null);
	}

	public TSFactorPAColumn(String name, PAFactorAnalytic analytic, @Nullable TSAccumulator<Double> accumulator,
			@Nullable TSRiskFactorTablePeriodReducer reducer) {
		this(name, analytic, accumulator, reducer, null);
	}

	/**
	 * This is the only constructor that can set a linker, which takes dates, names and doubles.
	 */
	public TSFactorPAColumn(String name, PAFactorAnalytic analytic, @Nullable TSAccumulator<Double> accumulator,
			@Nullable TSRiskFactorTablePeriodReducer reducer, @Nullable TSLinker<LocalDate, String, Double> linker) {
		super(name, analytic, accumulator, reducer, linker);
	}
}
