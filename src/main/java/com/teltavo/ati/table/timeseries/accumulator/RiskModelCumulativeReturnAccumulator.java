package com.teltavo.ati.table.timeseries.accumulator;

/**
 * Special accumulator for the case of computing risk model cumulative return
 * 
 * While the first return value is not null it stores it in the accumulator's state assuming the first returned 
 * value corresponds to the specific date, the one with respect of which we are computing cumulative returns. 
 * All periods with respect to which we are linking returns start either after specific date or at the specific date.
 **/
public class RiskModelCumulativeReturnAccumulator extends AbstractDoubleAccumulator {


	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {			
				private double cumulativeReturn = 0.0;
				private Double initialCumulativeReturn;
				@Override
				public Double addElement(Double value) {
					// A null value repeats the last cumulative return, 0.0 before any value
					// arrived.
					if (value == null) {
						return cumulativeReturn;
					}
					// The first non-null value is the base; e.g. 1.25 then 1.50 gives 0.0 then
					// 0.2.
					if (initialCumulativeReturn == null) {
						initialCumulativeReturn = value;
					}
					cumulativeReturn = (value / initialCumulativeReturn) - 1;
					return cumulativeReturn;
				}
			};
	}
}
