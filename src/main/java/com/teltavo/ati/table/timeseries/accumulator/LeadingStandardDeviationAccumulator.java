package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.teltavo.timeseries.SinglePeriod;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.teltavo.analytics.Analytics;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Scaled sample standard deviation over the <code>numberOfPeriods</code> periods starting at each
 * period. Once the window is full the value is written into the window's first period, so the
 * last <code>numberOfPeriods - 1</code> periods get none. Nulls are skipped; fewer than two values
 * give no result.
 */
public class LeadingStandardDeviationAccumulator implements TSAccumulator<Double> {

	private final int numberOfPeriods;
	private final double scale;

	public LeadingStandardDeviationAccumulator(final int numberOfPeriods, final double scale) {
		Preconditions.checkArgument(numberOfPeriods > 0, "number of periods must be positive");
		this.numberOfPeriods = numberOfPeriods;
		this.scale = scale;
	}

	@Override
	public <K> TSAccumulatorMap<K, Double> getMapEvaluationInstance() {
		return new AccumulatorMapImpl<K>();
	}

	@Override
	public TSAccumulatorSimple<Double> getSimpleEvaluationInstance() {
		return new AccumulatorImpl();
	}

	/** Accumulator for simple time series */
	private class AccumulatorImpl implements TSAccumulatorSimple<Double> {

		private final Queue<PeriodValue<Double>> window = new ArrayDeque<>();

		@Override
		public PeriodValue<Double> accumulate(SinglePeriod sp, Double value) {
			window.add(new PeriodValue<>(sp, value));
			if (window.size() < numberOfPeriods) {
				return null;
			}
			List<Double> values = Lists.newArrayList();
			for (PeriodValue<Double> pv : window) {
				values.add(pv.getValue());
			}
			Double std = scaledStandardDeviation(values);
			SinglePeriod first = window.remove().getPeriod();
			return std == null ? null : new PeriodValue<>(first, std);
		}
	}

	/** Accumulator for map time series; keys with fewer than two values in the window are left out */
	private class AccumulatorMapImpl<K> implements TSAccumulatorMap<K, Double> {

		private final Queue<PeriodValue<Map<K, Double>>> window = new ArrayDeque<>();

		@Override
		public PeriodValue<Map<K, Double>> accumulate(SinglePeriod sp, Map<K, Double> values) {
			window.add(new PeriodValue<Map<K, Double>>(sp, Maps.newHashMap(values)));
			if (window.size() < numberOfPeriods) {
				return null;
			}
			ListMultimap<K, Double> valuesByKey = ArrayListMultimap.create();
			for (PeriodValue<Map<K, Double>> pv : window) {
				for (Map.Entry<K, Double> entry : pv.getValue().entrySet()) {
					valuesByKey.put(entry.getKey(), entry.getValue());
				}
			}
			Map<K, Double> deviations = Maps.newHashMap();
			for (K key : valuesByKey.keySet()) {
				Double std = scaledStandardDeviation(valuesByKey.get(key));
				if (std != null) {
					deviations.put(key, std);
				}
			}
			SinglePeriod first = window.remove().getPeriod();
			return deviations.isEmpty() ? null : new PeriodValue<Map<K, Double>>(first, deviations);
		}
	}

	/** Sample deviation (count - 1) of the non-null values times scale, null for fewer than two. */
	private Double scaledStandardDeviation(Collection<Double> values) {
		List<Double> data = Lists.newArrayList(Iterables.filter(values, Predicates.notNull()));
		return data.size() < 2 ? null : Math.sqrt(Analytics.computeSampleVariance(data)) * scale;
	}

	@Override
	public String toString() {
		return String.format("%s(%s, %s)", this.getClass().getSimpleName(), numberOfPeriods, scale);
	}
}
