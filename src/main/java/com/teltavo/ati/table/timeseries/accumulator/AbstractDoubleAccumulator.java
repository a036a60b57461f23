/*
 * Provides the shared machinery for accumulators whose running state is a double per series, and
 * leaves the per-value step to subclasses through createOneElementAccumulator. The simple instance
 * wraps one element accumulator, while the map instance keeps one per key. Each evaluation
 * instance holds its own state, so separate series need separate instances.
 */
package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.teltavo.timeseries.SinglePeriod;
import com.google.common.collect.Maps;

import java.util.Map;

public abstract class AbstractDoubleAccumulator implements TSAccumulator<Double> {
	
	/** Create instance of one element accumulator */
	protected abstract ItfOneElementAccumulator createOneElementAccumulator();

	@Override
	public <K> TSAccumulatorMap<K, Double> getMapEvaluationInstance() {
		return new AccumulatorMapImpl<K>(this);
	}

	@Override
	public TSAccumulatorSimple<Double> getSimpleEvaluationInstance() {
		return new AccumulatorImpl(this);
	}
	
	private class AccumulatorImpl implements TSAccumulatorSimple<Double> {
		
		private final ItfOneElementAccumulator accumulator;
		
		public AccumulatorImpl(final AbstractDoubleAccumulator parent) {
			accumulator = parent.createOneElementAccumulator();
		}

		@Override
		public PeriodValue<Double> accumulate(SinglePeriod sp, Double value) {
			// The result may be null if the subclass's element accumulator returns null, and is
			// wrapped as-is.
			Double average = accumulator.addElement(value);
			return new PeriodValue<Double>(sp, average);
		}		
	}
	
	/**
	 * Keys are never removed from mapElements, so a key missing from later periods keeps its state
	 * until it appears again.
	 */
	private class AccumulatorMapImpl<K> implements TSAccumulatorMap<K, Double> {
	
		private final Map<K, ItfOneElementAccumulator> mapElements = Maps.newHashMap();
		private final AbstractDoubleAccumulator accumulator;

		public AccumulatorMapImpl(final AbstractDoubleAccumulator parent) {
			accumulator = parent;
		}

		@Override
		public PeriodValue<Map<K, Double>> accumulate(SinglePeriod sp, Map<K, Double> values) {

			Map<K, Double> sums = Maps.newHashMap();

			for (Map.Entry<K, Double> entry : values.entrySet()) {
				K key = entry.getKey();

				// Element accumulators are created lazily, the first time a key is seen.
				if (!mapElements.containsKey(key)) {
					mapElements.put(key, accumulator.createOneElementAccumulator());
				}

				Double sum = mapElements.get(key).addElement(entry.getValue());
				// Keys whose accumulator returns null are left out of the period's map.
				if (sum != null) {
					sums.put(key, sum);
				}
			}

			// A period where no key produced a value yields a null map rather than an empty one.
			if (!sums.isEmpty()) {
				return new PeriodValue<Map<K, Double>>(sp, sums);
			} else {
				return new PeriodValue<Map<K, Double>>(sp, null);
			}
		}
	}
	
	public String toString() {
		return String.format("%s", this.getClass().getSimpleName());
	}
}
