package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.model.asset.Asset;

/**
 * Decides, asset by asset, which values survive a value filter.
 */
public interface AssetValueSelectionStrategy {

    /**
     * @param asset the asset
     * @param assetValue the asset's value
     * @param comparisonValue the value the filter compares against
     * @return true to keep the asset and its value
     */
    boolean keepAsset(Asset asset, double assetValue, double comparisonValue);
}
