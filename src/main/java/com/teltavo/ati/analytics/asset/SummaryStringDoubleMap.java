package com.teltavo.ati.analytics.asset;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The string-keyed twin of {@link SummaryAssetDoubleMap}: holds a single double that get() returns
 * for any key. It reports itself empty, so code that iterates sees nothing.
 */
public class SummaryStringDoubleMap implements Map<String, Double> {

    private final Double value;

    public SummaryStringDoubleMap(Double doubleValue) {
        Preconditions.checkNotNull(doubleValue, "Double value can't be null");
        this.value = doubleValue;
    }

    @Override
    public void clear() {
        // Nothing to do here
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof String;
    }

    @Override
    public boolean containsValue(Object value) {
        return value.equals(this.value);
    }

    @Override
    public Set<Entry<String, Double>> entrySet() {
        return Collections.emptySet();
    }

    @Override
    public Double get(Object key) {
        return value;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Set<String> keySet() {
        return Collections.emptySet();
    }

    @Override
    public Double put(String key, Double value) {
        return null;
    }

    @Override
    public void putAll(Map<? extends String, ? extends Double> m) {
        // Wouldn't know how to handle this
    }

    @Override
    public Double remove(Object key) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Collection<Double> values() {
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
