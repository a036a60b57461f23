/*
 * Computes a moving average over a fixed number of the most recent values, for a single series or
 * for each key of a map series. Each evaluation instance delegates every value to a
 * OneElementAccumulator, which keeps a bounded queue and a running sum. A null value clears that
 * state. The map variant drops the state of keys that are missing from a period, so a key that
 * returns starts with an empty window.
 */
package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.teltavo.timeseries.SinglePeriod;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Computes trailing average over last <code>numberOfPeriods</code>.
 * If there is not enough values to compute average null will be returned by accumulator 
 */
public class TrailingAverageAccumulator implements TSAccumulator<Double> {
	
	private final int numberOfPeriods;
	
	public TrailingAverageAccumulator(final int numberOfPeriods) {
		// The positive count keeps the window from being empty and avoids dividing by zero in the
		// average.
		Preconditions.checkArgument(numberOfPeriods > 0, "number of periods must be positive");
		this.numberOfPeriods = numberOfPeriods;
	}
	
	public int getNumberOfPeriods() {
		return numberOfPeriods;
	}
	
	@Override
	public <K>TSAccumulatorMap<K, Double> getMapEvaluationInstance() {
		return new TrailingAverageAccumulator.AccumulatorMapImpl<K>(numberOfPeriods);
	}
	
	@Override
	public TSAccumulatorSimple<Double> getSimpleEvaluationInstance() {
		return new TrailingAverageAccumulator.AccumulatorImpl(numberOfPeriods);
	}
	
	/** Accumulator for simple time series */
	private static class AccumulatorImpl implements TSAccumulator.TSAccumulatorSimple<Double> {
		
		private final OneElementAccumulator accumulator;
		private final int numberOfPeriods;
		
		public AccumulatorImpl(int numberOfPeriods) {
			this.numberOfPeriods = numberOfPeriods;
			this.accumulator = new OneElementAccumulator(this.numberOfPeriods);
		}
		
		@Override
		public PeriodValue<Double> accumulate(SinglePeriod sp, Double value) {
			Double avg = accumulator.addElement(value);
			return new PeriodValue<>(sp, avg);
		}	
	}
	
	/** Accumulator for map time series */
	private static class AccumulatorMapImpl<K> implements TSAccumulator.TSAccumulatorMap<K, Double> {
		
		/**
		 * Keeps one window per key, and only keys present in the latest period are kept.
		 */
		private final Map<K, OneElementAccumulator> mapElements;
		private final int numberOfPeriods;

		public AccumulatorMapImpl(int numberOfPeriods) {
			this.numberOfPeriods = numberOfPeriods;
			this.mapElements = Maps.newHashMap();
		}

		@Override
		public PeriodValue<Map<K, Double>> accumulate(SinglePeriod sp, Map<K, Double> values) {
		
			Map<K, Double> averages = Maps.newHashMap();
			
			for (Map.Entry<K, Double> entry : values.entrySet()) {
				K key = entry.getKey();
				
				// Windows are created the first time a key appears in a period.
				if (!mapElements.containsKey(key)) {
					mapElements.put(key, new OneElementAccumulator(numberOfPeriods));
				}
				
				Double avg = mapElements.get(key).addElement(entry.getValue());
				// Keys whose window is not yet full produce null and are left out of the period's
				// map.
				if (avg != null) {
					averages.put(key, avg);
				}
			}
			//remove elements that are not present anymore
			mapElements.keySet().retainAll(values.keySet());
			
			// A period where no key has a full window yields a null map rather than an empty one.
			if (!averages.isEmpty()) {
				return new PeriodValue<Map<K, Double>>(sp, averages);
			} else {
				return new PeriodValue<Map<K, Double>>(sp, null);
			}
		}
	}
		
	/** Accumulator for single value */
	public static class OneElementAccumulator {
		
		/**
		 * Tracks the total of the values in the queue, so each average costs constant time instead
		 * of re-summing the window.
		 */
		private double sum = 0.0;
		private final Queue<Double> elements = new ArrayDeque<>();
		private final int numberOfPeriods;
		
		public OneElementAccumulator(final int numberOfPeriods) {
			this.numberOfPeriods = numberOfPeriods;
		}
	
		public Double addElement(Double value) {
			// A gap breaks the run, so the window restarts and the next full average needs
			// numberOfPeriods new values.
			if (value == null) {
				reset();
				return null;
			}
			
			// When the window is full, the oldest value is evicted before the new one is added, so
			// the queue never holds more than numberOfPeriods values.
			if (elements.size() == numberOfPeriods) {
				double oldValues = elements.remove();
				sum -= oldValues;
			}
			
			sum += value;
			elements.add(value);
			
			if (elements.size() == numberOfPeriods) {
				// With 3 periods, values 1, 2, 3 return null, null, 2.0, and a following 6 evicts
				// 1 and returns 11 / 3.
				return sum / numberOfPeriods;
			}
			
			// Returns null until the window has filled.
			return null;
		}
		
		/** Reset instance */
		private void reset() {
			sum = 0.0;
			elements.clear();
		}
	}
	
	@Override
	public String toString() {
		return String.format("%s(%s)", this.getClass().getSimpleName(), numberOfPeriods);
	}	
}
