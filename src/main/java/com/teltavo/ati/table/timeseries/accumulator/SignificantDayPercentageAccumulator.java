package com.teltavo.ati.table.timeseries.accumulator;

/**
 * Fraction of periods so far whose absolute value is strictly above the threshold, e.g. with 2.0
 * the values 3, 1, -2.5 give 1, 0.5, 2/3. Nulls are not counted; before any value it is null.
 */
public class SignificantDayPercentageAccumulator extends AbstractDoubleAccumulator {

	private final double threshold;

	public SignificantDayPercentageAccumulator(double threshold) {
		this.threshold = threshold;
	}

	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {
			private double significant = 0;
			private double total = 0;

			@Override
			public Double addElement(Double value) {
				if (value != null) {
					total++;
					if (Math.abs(value) > threshold) {
						significant++;
					}
				}
				return total == 0 ? null : significant / total;
			}
		};
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", this.getClass().getSimpleName(), threshold);
	}
}
