package com.teltavo.ati.table.timeseries.accumulator;

/**
 * Running sum across periods, e.g. 1 per period gives 1, 2, 3. A null value gives null and leaves
 * the sum unchanged.
 */
public class SumAccumulator extends AbstractDoubleAccumulator {

	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {
			private double sum = 0.0;

			@Override
			public Double addElement(Double value) {
				if (value == null) return null;
				sum += value;
				return sum;
			}
		};
	}
}
