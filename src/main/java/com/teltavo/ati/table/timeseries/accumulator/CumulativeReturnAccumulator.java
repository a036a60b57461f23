package com.teltavo.ati.table.timeseries.accumulator;

/**
 * Compounds period returns: 0.10 then -0.05 give 0.10, then 1.1 * 0.95 - 1 = 0.045. A null or NaN
 * value repeats the current cumulative return, 0.0 before any value arrived.
 */
public class CumulativeReturnAccumulator extends AbstractDoubleAccumulator {

	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {
			private double growth = 1.0;

			@Override
			public Double addElement(Double value) {
				if (value != null && !Double.isNaN(value)) {
					growth *= (1 + value);
				}
				return growth - 1;
			}
		};
	}
}
