/*
 * Produces a running sample standard deviation of the values seen so far, multiplied by a fixed
 * scaling factor.
 */
package com.teltavo.ati.table.timeseries.accumulator;

public class SimpleStdAccumulator extends AbstractDoubleAccumulator {
	
	private final double riskScalor;
	
	public SimpleStdAccumulator(double riskScalor) {
		this.riskScalor = riskScalor;
	}

	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {
			
			private double sumsqr = 0.0;
			private double totalReturn;
			private int count = 0;
			
			@Override
			public Double addElement(final Double value) {
				if(value != null) {
					// A null value leaves the sums unchanged, but a result is still returned from
					// the earlier values.
					sumsqr += (value * value);
					totalReturn += value;
					count ++;
				}
				
				double avg = totalReturn / count;
				// With fewer than two values the variance is taken as zero, so the result is 0.
				// With values 1 and 3, avg is 2, var is (10 - 8) / 1 = 2, and the result is
				// sqrt(2) times riskScalor.
				double var = count > 1 ? (sumsqr - count * avg * avg) / (count - 1) : 0.0;
				
				// Clamping at zero keeps rounding error from producing a negative variance and a
				// NaN root.
				return Math.sqrt(Math.max(0.0, var)) * riskScalor;
			}			
		};
	}
	
	public String toString() {
		return String.format("%s(%s)", this.getClass().getSimpleName(), riskScalor);
	}
}
