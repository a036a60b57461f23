package com.teltavo.ati.table.timeseries.accumulator;

/**
 * Running state of one series: takes the period's value, which may be null, and returns the
 * accumulated value, or null for none.
 */
public interface ItfOneElementAccumulator {

	Double addElement(Double value);
}
