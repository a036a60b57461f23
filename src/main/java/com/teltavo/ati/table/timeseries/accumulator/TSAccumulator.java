package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.teltavo.timeseries.SinglePeriod;

import java.util.Map;

/**
 * Accumulates values across the report periods, in period order. Each evaluation instance holds
 * its own running state.
 */
public interface TSAccumulator<V> {

	<K> TSAccumulatorMap<K, V> getMapEvaluationInstance();

	TSAccumulatorSimple<V> getSimpleEvaluationInstance();

	/**
	 * Accumulator of single values. The result may be null (nothing to write), hold a null value,
	 * or belong to an earlier period.
	 */
	interface TSAccumulatorSimple<V> {
		PeriodValue<V> accumulate(SinglePeriod sp, V value);
	}

	/** Accumulator of keyed values, one running state per key. */
	interface TSAccumulatorMap<K, V> {
		PeriodValue<Map<K, V>> accumulate(SinglePeriod sp, Map<K, V> values);
	}
}
