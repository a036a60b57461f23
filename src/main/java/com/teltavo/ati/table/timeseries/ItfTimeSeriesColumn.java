package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.Column;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.ItfSinglePeriodReducer;

/**
 * Time series column; accumulator, reducer and linker may each be null.
 */
public interface ItfTimeSeriesColumn<A extends Analytic<?, ?>> extends Column<A> {

	TSAccumulator<?> getAccumulator();

	ItfSinglePeriodReducer<?, ?> getReducer();

	TSLinker<?, ?, ?> getLinker();
}
