package com.teltavo.ati.table.timeseries.linker;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;

import java.util.Map;
import java.util.Set;

/**
 * Lifecycle is reset, addPeriod for each date, build, then link. T is the date type, K the key of
 * linked values, V the value type.
 */
public interface TSLinker<T, K, V> {

	/**
	 * Reset this linker , making it like it was just instantiated
	 */
	public abstract void reset();

	/**
	 * Get the analytics needed to add a period to this linker
	 */
	public abstract Set<? extends Analytic<?, ?>> getRequiredAnalytics();

	/**
	 * Evaluates the analytics from getRequiredAnalytics in eval and stores the results under this
	 * date.
	 */
	public abstract void addPeriod(T date, EvaluationContext eval);

	public abstract void build();

	/**
	 * Link this array of values in this period and return new values as map from stock->value<br>
	 * Need to make sure this is built before this can be used or undefined behavior, possibly an exception
	 * 
	 * @param date
	 *            date for this returnValue
	 * @param values
	 *            map of values to be cumulated for this period
	 */
	public abstract Map<K, V> link(T date, Map<K, V> values);

	/**
	 * Link this value in this period and return cumulative as series by these dates<br>
	 * Need to make sure this is built before this can be used or undefined behavior, possibly an exception
	 * 
	 * @param date
	 *            date for this returnValue
	 * @param value
	 *            value to be cumulated for this period(active matrix value, etc.)
	 */
	public abstract V link(T date, V value);

	/**
	 * True once build has run and link may be used.
	 */
	public abstract boolean isReadyToLink();

}
