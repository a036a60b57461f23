package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.ati.table.TSReturnsPAColumn;

/**
 * Evaluates one returns-based performance attribution column of a time series table.
 */
public class TSReturnPAColumnEvaluator extends TSEntityColumnEvaluator<ReturnsPAHolder, TSReturnsPAColumn> {

	public TSReturnPAColumnEvaluator(TSReturnsPAColumn column) {
		super(column);
	}
}
