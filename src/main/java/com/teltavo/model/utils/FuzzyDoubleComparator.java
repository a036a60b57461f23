package com.teltavo.model.utils;

/**
 * Compares doubles with an absolute tolerance: values closer than the tolerance are equal.
 */
public class FuzzyDoubleComparator {

	public static final FuzzyDoubleComparator DOUBLE_COMPARATOR_TOL12 = new FuzzyDoubleComparator(1e-12);
	public static final FuzzyDoubleComparator DOUBLE_COMPARATOR_TOL8 = new FuzzyDoubleComparator(1e-8);

	private final double tolerance;

	private FuzzyDoubleComparator(double tolerance) {
		this.tolerance = tolerance;
	}

	public int compare(double a, double b) {
		if (Math.abs(a - b) <= tolerance) {
			return 0;
		}
		return a < b ? -1 : 1;
	}

	public boolean isZero(double x) {
		return compare(x, 0.0d) == 0;
	}
}
