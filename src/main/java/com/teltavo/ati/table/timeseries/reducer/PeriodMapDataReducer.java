package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * Accumulator for Map<K,T> daily values contollable with ItfSinglePeriodReducer<T,V>;
 * Implements ItfSinglePeriodReducer<M,V> where M=Map<K,T> and V=Map<K,V>
 */
public class PeriodMapDataReducer<K, T, V> implements ItfSinglePeriodReducer<Map<K, T>, Map<K, V>> {

    /**
     * Template only: reduce calls it directly for every key, and per-key accumulation works on
     * copies of it.
     */
    final ItfSinglePeriodReducer<T, V> simpleReducer;
    /**
     * One copy of simpleReducer per key, created the first time addValueAndReduce sees the key and
     * dropped on reset.
     */
    final Map<K, ItfSinglePeriodReducer<T, V>> simpleReducerByK = Maps.newHashMap();
    /**
     * Sub-period dates from the last reset, passed on to each per-key copy when it is created.
     */
    private Collection<LocalDate> subPeriodDates;

    public PeriodMapDataReducer(ItfSinglePeriodReducer<T, V> simpleReducer) {
        this.simpleReducer = simpleReducer;
    }

    /**
     * Implementation of ItfSinglePeriodReducer<T,V>.reduce
     */
    @Override
    public Map<K, V> reduce(Map<LocalDate, Map<K, T>> entriesByDay, double timeWindowInYears) {
        Set<K> allKeys = Sets.newHashSet();
        for (Map.Entry<LocalDate, Map<K, T>> entry : entriesByDay.entrySet()) {
            allKeys.addAll(entry.getValue().keySet());
        }

        // Keys are kept in natural order, so K must be Comparable; keys that are not fail on put.
        Map<K, V> result = new TreeMap<K, V>();
        for (K key : allKeys) {
            // Sorted by date, so each key's reducer sees days in chronological order whatever the
            // order of entriesByDay.
            Map<LocalDate, T> reducerInputs = Maps.newTreeMap();
            for (Map.Entry<LocalDate, Map<K, T>> entry : entriesByDay.entrySet()) {
                T value = entry.getValue().get(key);
                // days without a value for this key are left out of the inputs
                if (value != null) {
                    reducerInputs.put(entry.getKey(), value);
                }
            }
            // Every key in the union gets an entry, even one present on a single day.
            result.put(key, simpleReducer.reduce(reducerInputs, timeWindowInYears));
        }

        return result;
    }

    @Override
    public void addValueAndReduce(LocalDate date, Map<K, T> value) {
        for (Map.Entry<K, T> entry : value.entrySet()) {
            K key = entry.getKey();
            T v = entry.getValue();
            ItfSinglePeriodReducer<T, V> simpleReducerForK = simpleReducerByK.get(key);
            // create aggregator for key on the fly
            if (simpleReducerForK == null) {
                simpleReducerForK = copySimpleReducer();
                simpleReducerByK.put(key, simpleReducerForK);
            }
            simpleReducerForK.addValueAndReduce(date, v);
        }
    }

    /**
     * A new per-key copy of the template, reset with the sub-period dates of the last reset, if any.
     */
    ItfSinglePeriodReducer<T, V> copySimpleReducer() {
        ItfSinglePeriodReducer<T, V> copy = simpleReducer.copy();
        if (subPeriodDates != null) {
            copy.reset(subPeriodDates);
        }
        return copy;
    }

    @Override
    public Map<K, V> getReducedValueAndScale(double timeWindowInYears) {
        Map<K, V> result = new TreeMap<K, V>();
        // Only keys seen since the last reset appear.
        for(Map.Entry<K, ItfSinglePeriodReducer<T, V>> entry : simpleReducerByK.entrySet()) {
            ItfSinglePeriodReducer<T, V> reducer = entry.getValue();
            V value = reducer.getReducedValueAndScale(timeWindowInYears);
            result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        // Drops every per-key accumulator instead of resetting them; subPeriodDates is kept for new copies.
        this.subPeriodDates = subPeriodDates;
        simpleReducerByK.clear();
    }

    @Override
    public ItfSinglePeriodReducer<Map<K, T>, Map<K, V>> copy() {
        // Shares the template but not the per-key accumulators, so the copy starts empty.
        return new PeriodMapDataReducer<K, T, V>(simpleReducer);
    }

    public ItfSinglePeriodReducer<T, V> getSimpleReducer() {
        return simpleReducer;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), simpleReducer.toString());
    }
}
