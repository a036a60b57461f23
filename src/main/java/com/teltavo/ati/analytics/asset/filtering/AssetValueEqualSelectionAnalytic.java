/*
 * Keeps the assets whose holdings value equals a scalar from a summary analytic, within an
 * absolute tolerance. Both analytics go to AbstractAssetValueSelectionAnalytic through the
 * constructor. This class supplies only the equality predicate and a catalog entry bound
 * reflectively to that two-argument constructor.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Analytic to filter the values of a user specified asset-double attribute or
 * asset holdings based on a user-specified scalar value.
 * 
 */
public final class AssetValueEqualSelectionAnalytic extends AbstractAssetValueSelectionAnalytic {

    /**
     * Built once when the class loads; it is null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public AssetValueEqualSelectionAnalytic(AssetDoubleAnalytic holdings,
            SummaryDoubleAnalytic comparisonValue) {
        super(holdings, comparisonValue);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue) {
        // The tolerance is absolute, not relative. With a comparison of 100, the value
        // 100.000000005 differs by 5e-9 and is kept, while 100.00000002 differs by 2e-8 and is
        // dropped. Near 1e12, adjacent doubles lie about 1.2e-4 apart, so only exact equality
        // passes there. A NaN on either side is never kept.
        return Math.abs(comparisonValue - assetValue) <= 1e-8;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to filter based on a user specified scalar value.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "Comparison value to use as filtering criteria. Asset will be kept if its portfolio value is equal to this value.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "comparisonValue", msg));

        CatalogItem cItem = null;
        try {
            // The parameter types must match the public constructor exactly, or the lookup throws
            // NoSuchMethodException.
            Constructor<AssetValueEqualSelectionAnalytic> ctor = AssetValueEqualSelectionAnalytic.class
                    .getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem(
                    "assetValueEqual",
                    "Analytic to filter the values of a user specified asset-double attribute or asset holdings based on a user-specified scalar value.",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // On failure cItem stays null, and CATALOG_ITEM ends up null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
