package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.table.FactorPAHolder;

/**
 * Evaluates one factor-based performance attribution column of a time series table.
 */
public class TSFactorPAColumnEvaluator extends TSEntityColumnEvaluator<FactorPAHolder, TSFactorPAColumn> {

	public TSFactorPAColumnEvaluator(TSFactorPAColumn column) {
		super(column);
	}
}
