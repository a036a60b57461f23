/*
 * Drops from a holdings analytic's result every asset that belongs to a second, asset-set
 * analytic. Both analytics go to AbstractAssetSelectionAnalytic through the constructor. This
 * class supplies only the per-asset predicate and a catalog entry built reflectively from that
 * constructor.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * Analytic to filter our (remove) the values of a user specified asset-double
 * attribute or asset holdings based on some user-specified set of assets.
 * 
 */
public final class AssetRemovalAnalytic extends AbstractAssetSelectionAnalytic {

    /**
     * Built once when the class loads; it is null if the constructor lookup below fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public AssetRemovalAnalytic(AssetDoubleAnalytic holdings, AssetAnalytic<?> assetsToRemove) {
        super(holdings, assetsToRemove);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, Set<Asset> assetSelection) {
        // This is the exact inverse of AssetRetentionAnalytic: an asset is kept only when it is
        // absent from the selection, so an empty selection keeps every asset.
        return !assetSelection.contains(asset);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to filter based on a user specified set of assets.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "Asset set to use as filtering criteria.";
        parameters.add(new ParameterDefinition(ParameterType.ASSET_SET, "assetsToRemove", msg));

        CatalogItem cItem = null;
        try {
            // The raw AssetAnalytic class matches the erased type of the constructor's
            // AssetAnalytic<?> parameter, which is what getConstructor needs.
            Constructor<AssetRemovalAnalytic> ctor = AssetRemovalAnalytic.class.getConstructor(
                    AssetDoubleAnalytic.class, AssetAnalytic.class);
            cItem = new CatalogItem(
                    "assetRemoval",
                    "Analytic to filter our (remove) the values of a user specified asset-double attribute or asset holdings based on some user-specified set of assets.",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // After the trace is printed, cItem stays null and that null becomes CATALOG_ITEM.
            ex.printStackTrace();
        }
        return cItem;
    }
}
