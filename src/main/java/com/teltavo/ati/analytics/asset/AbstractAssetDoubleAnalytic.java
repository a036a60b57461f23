/*
 * Fixes the value type to one double per asset and the helper to the set of assets the evaluation
 * is restricted to.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.model.asset.Asset;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for analytics that yield one double per asset.
 */
public abstract class AbstractAssetDoubleAnalytic extends AbstractAnalytic<Map<Asset, Double>, Set<Asset>> implements AssetDoubleAnalytic {

    /**
     * The argument list goes to AbstractAnalytic unchanged by this class.
     */
    public AbstractAssetDoubleAnalytic(final List<? extends Object> args) {
        super(args);
    }
}
