package com.teltavo.ati.analytics.asset;

import com.teltavo.model.asset.Asset;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This class shouldn't be used other than internal analytics. It allows a single instance of a
 * double to be loaded into a map where the evaluation of Asset to double mapping yields the same
 * value for any input argument. Supports get(), containsKey() and containsValue().
 */
public class SummaryAssetDoubleMap implements Map<Asset, Double> {

    private final Double value;

    public SummaryAssetDoubleMap(Double doubleValue) {
        Preconditions.checkNotNull(doubleValue, "Double value can't be null");
        this.value = doubleValue;
    }

    @Override
    public void clear() {
        // Nothing to do here
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key gives false here, but get(null) still returns the value.
        // WeightedMovingAverage relies on get(null).
        return key instanceof Asset;
    }

    @Override
    public boolean containsValue(Object value) {
        // The argument's equals is called, so a null argument throws NullPointerException.
        return value.equals(this.value);
    }

    @Override
    public Set<Entry<Asset, Double>> entrySet() {
        // Can't return any meaningful set here
        return Collections.emptySet();
    }

    @Override
    public Double get(Object key) {
        return value;
    }

    @Override
    public boolean isEmpty() {
        // The map reports itself empty and of size zero, yet get returns the value. Code that
        // iterates sees nothing, and only lookups by key see the value.
        return true;
    }

    @Override
    public Set<Asset> keySet() {
        // Can't return any meaningful set here
        return Collections.emptySet();
    }

    @Override
    public Double put(Asset key, Double value) {
        // Wouldn't know how to handle this
        return null;
    }

    @Override
    public void putAll(Map<? extends Asset, ? extends Double> m) {
        // Wouldn't know how to handle this
    }

    @Override
    public Double remove(Object key) {
        // There is nothing for us to remove...
        return null;
    }

    @Override
    public int size() {
        // We are always the zero-size map
        return 0;
    }

    @Override
    public Collection<Double> values() {
        // Can't return any meaningful collection here
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
