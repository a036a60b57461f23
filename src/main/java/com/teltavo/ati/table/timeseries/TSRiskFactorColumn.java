/*
 * Declares a time series column for risk values keyed by name, with three constructors that chain
 * towards the four-argument one. Each omitted accumulator or reducer is passed on as null.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.table.TimeSeriesColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;

import javax.annotation.Nullable;

/**
 * Time series column of risk values keyed by factor or node name.
 */
public class TSRiskFactorColumn extends TimeSeriesColumn<RiskFactorAnalytic> {

	public TSRiskFactorColumn(String name, RiskFactorAnalytic analytic) {
		this(name, analytic, null, null);
	}

	public TSRiskFactorColumn(String name, RiskFactorAnalytic analytic, @Nullable TSAccumulator<Double> accumulator) {
		this(name, analytic, accumulator, null);
	}

	public TSRiskFactorColumn(String name, RiskFactorAnalytic analytic, @Nullable TSAccumulator<Double> accumulator,
			@Nullable TSRiskFactorTablePeriodReducer reducer) {
		// No constructor accepts a linker, so this column always hands TimeSeriesColumn a null
		// one.
		super(name, analytic, accumulator, reducer, null);
	}
}
