package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * Reducer of entity weights: an entity absent on a sampled day gets a null for that day, so with
 * AverageValueReducer(0.0) it counts as weight 0. E.g. weights 0.2 and 0.4 on two of four days
 * average to 0.15, where the parent class would give 0.3.
 */
public class EntityWeightReducer extends TSRiskFactorTablePeriodReducer {

	/** Days added since the last reset, in order; a key first seen later is given nulls for them. */
	private final List<LocalDate> dates = Lists.newArrayList();

	public EntityWeightReducer(ItfSinglePeriodReducer<Double, Double> simpleReducer) {
		super(simpleReducer);
	}

	@Override
	public Map<String, Double> reduce(Map<LocalDate, Map<String, Double>> entriesByDay, double timeWindowInYears) {
		Set<String> allKeys = Sets.newHashSet();
		for (Map<String, Double> dayValues : entriesByDay.values()) {
			allKeys.addAll(dayValues.keySet());
		}
		Map<String, Double> result = new TreeMap<String, Double>();
		for (String key : allKeys) {
			Map<LocalDate, Double> reducerInputs = Maps.newTreeMap();
			for (Map.Entry<LocalDate, Map<String, Double>> entry : entriesByDay.entrySet()) {
				reducerInputs.put(entry.getKey(), entry.getValue().get(key));
			}
			result.put(key, simpleReducer.reduce(reducerInputs, timeWindowInYears));
		}
		return result;
	}

	@Override
	public void addValueAndReduce(LocalDate date, Map<String, Double> value) {
		for (String key : value.keySet()) {
			if (!simpleReducerByK.containsKey(key)) {
				ItfSinglePeriodReducer<Double, Double> reducer = copySimpleReducer();
				for (LocalDate earlierDate : dates) {
					reducer.addValueAndReduce(earlierDate, null);
				}
				simpleReducerByK.put(key, reducer);
			}
		}
		for (Map.Entry<String, ItfSinglePeriodReducer<Double, Double>> entry : simpleReducerByK.entrySet()) {
			entry.getValue().addValueAndReduce(date, value.get(entry.getKey()));
		}
		dates.add(date);
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		super.reset(subPeriodDates);
		dates.clear();
	}

	@Override
	public ItfSinglePeriodReducer<Map<String, Double>, Map<String, Double>> copy() {
		return new EntityWeightReducer(simpleReducer);
	}
}
