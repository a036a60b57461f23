/*
 * Time-series column of returns-based attribution values. Its accumulator, period reducer and
 * linker are all optional and handed to TimeSeriesColumn.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Time series column of returns-based performance attribution values keyed by node name.
 */
public class TSReturnsPAColumn extends TimeSeriesColumn<ReturnBasedPAAnalytic> {

	public TSReturnsPAColumn(String name, ReturnBasedPAAnalytic analytic) {
		// This form builds the column with no accumulator, reducer or linker.
		this(name, analytic, null, null, null);
	}

	/**
	 * Any of accumulator, reducer and linker may be null, as the shorter constructor shows.
	 */
	public TSReturnsPAColumn(String name, ReturnBasedPAAnalytic analytic, @Nullable TSAccumulator<Double> accumulator,
			@Nullable TSRiskFactorTablePeriodReducer reducer, @Nullable TSLinker<LocalDate, String, Double> linker) {
		super(name, analytic, accumulator, reducer, linker);
	}
}
