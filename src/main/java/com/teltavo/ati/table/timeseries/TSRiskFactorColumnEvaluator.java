package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.table.RiskDecompositionHolder;

/**
 * Evaluates one risk factor column of a time series table.
 */
public class TSRiskFactorColumnEvaluator extends TSEntityColumnEvaluator<RiskDecompositionHolder, TSRiskFactorColumn> {

	public TSRiskFactorColumnEvaluator(TSRiskFactorColumn column) {
		super(column);
	}
}
