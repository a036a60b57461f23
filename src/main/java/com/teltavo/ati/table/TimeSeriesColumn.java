package com.teltavo.ati.table;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.timeseries.ItfTimeSeriesColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Column for time series tables that carries the accumulator, reducer and linker used during
 * evaluation; any of the three may be null.
 */
public class TimeSeriesColumn<A extends Analytic<?, ?>> extends AbstractColumn<A> implements ItfTimeSeriesColumn<A> {

	/**
	 * Linker to use to link sub-period values.
	 */
	private final TSLinker<LocalDate, String, Double> linker;

	/**
	 * Reducer to use to reduce values within a sub-period.
	 */
	private final TSRiskFactorTablePeriodReducer reducer;

	/**
	 * Accumulator to use to accumulate values.
	 */
	private final TSAccumulator<Double> accumulator;

	public TimeSeriesColumn(String name, A analytic, @Nullable TSAccumulator<Double> accumulator, 
			TSRiskFactorTablePeriodReducer reducer, @Nullable TSLinker<LocalDate, String, Double> linker) {
		super(name, analytic);
		this.accumulator = accumulator;

		// Keeps the result of copy() rather than the argument, so evaluating this column does not
		// work on the caller's reducer instance.
		this.reducer = reducer != null? (TSRiskFactorTablePeriodReducer)reducer.copy() : null;
		// Tests the argument, not the copy; a null reducer fails instanceof and takes the plain
		// branch below.
		if (reducer instanceof CarinoLinkerReducer) {
			CarinoLinkerReducer r = (CarinoLinkerReducer)reducer;
			if (r.isSubPeriodAndCumulative()) {
				// We must not link when in sub-period and cumulative mode.
				this.linker = null;
			} else {
				// Linking is allowed in the other modes.
				this.linker = linker;
			}
		} else {
			this.linker = linker;
		}
	}

	@Override
	public TSAccumulator<Double> getAccumulator() {
		return this.accumulator;
	}

	@Override
	public TSRiskFactorTablePeriodReducer getReducer() {
		return this.reducer;
	}

	@Override
	public TSLinker<LocalDate, String, Double> getLinker() {
		return this.linker;
	}

}
