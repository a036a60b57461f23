package com.teltavo.ati.analytics.asset;

import com.teltavo.model.asset.Asset;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Specific <code>Map</code> implementation that only stores values equal to 1.0 with the asset keys. Whatever value
 * is given when adding a key, the value stored is always 1.0.
 */
public class AssetSetAssetDoubleMap implements Map<Asset, Double> {
    
    /** The only possible value that can be associated to a key */
    public static final Double ONE = 1.0;
    
    /** The actual content of the map */
    private final Map<Asset, Double> assetValues = Maps.newHashMap();
    
    /**
     * Default constructor using the mapping between the asset and the object value.
     * 
     * @param assetValues The initial content of the map.
     */
    public AssetSetAssetDoubleMap(Map<Asset, ?> assetValues) {
        // A null map fails here with a NullPointerException. An empty map is accepted and gives an
        // empty result.
        Preconditions.checkNotNull(assetValues, "AssetAnalytic can't be null");
        
        // The map may be empty at this point
        for (Entry<Asset, ?> entry : assetValues.entrySet()) {
            // Only keys are copied, into a separate HashMap. The source values are discarded, and
            // later changes to the source are not reflected here.
            this.assetValues.put(entry.getKey(), ONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        assetValues.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey(Object key) {
        return assetValues.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsValue(Object value) {
        // Every stored value is ONE, so this is true only for a Double equal to 1.0 and only when
        // the map is non-empty.
        return assetValues.containsValue(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<java.util.Map.Entry<Asset, Double>> entrySet() {
        return assetValues.entrySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double get(Object key) {
        return assetValues.get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return assetValues.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Asset> keySet() {
        return assetValues.keySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double put(Asset key, Double value) {
        // The given value is ignored, including null. Returns the previous value, which is 1.0 if
        // the key was already present and null otherwise.
        return assetValues.put(key, ONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll(Map<? extends Asset, ? extends Double> m) {
        // Values are ignored; only the keys are added, each with ONE.
        for (Entry<? extends Asset, ?> entry : m.entrySet()) {
            assetValues.put(entry.getKey(), ONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double remove(Object key) {
        // This returns 1.0 if the key was present and null otherwise.
        return assetValues.remove(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return assetValues.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Double> values() {
        return assetValues.values();
    }
}
