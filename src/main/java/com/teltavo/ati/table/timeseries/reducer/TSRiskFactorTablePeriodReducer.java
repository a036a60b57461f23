package com.teltavo.ati.table.timeseries.reducer;

import java.util.Map;

/**
 * Reduces daily values keyed by factor or node name, each name with its own copy of the simple
 * reducer.
 */
public class TSRiskFactorTablePeriodReducer extends PeriodMapDataReducer<String, Double, Double> {

	public TSRiskFactorTablePeriodReducer(ItfSinglePeriodReducer<Double, Double> simpleReducer) {
		super(simpleReducer);
	}

	@Override
	public ItfSinglePeriodReducer<Map<String, Double>, Map<String, Double>> copy() {
		return new TSRiskFactorTablePeriodReducer(simpleReducer);
	}
}
