/*
 * Extends an accumulator with hooks to feed period returns and set the scaling window before
 * accumulating.
 */
package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.timeseries.SinglePeriod;

public interface TSLinkerAccumulator<V> extends TSAccumulator<V> {
	void updateAccumulatorHelper(EvaluationContext context);
	
	void processBeforeAccumulation(SinglePeriod sp, double timeWindowInYears);		
}
