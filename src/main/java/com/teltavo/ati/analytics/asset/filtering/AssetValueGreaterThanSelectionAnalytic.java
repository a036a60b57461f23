/*
 * Keeps the assets whose holdings value is strictly greater than a scalar from a summary analytic.
 * Both analytics go to AbstractAssetValueSelectionAnalytic through the constructor. This class
 * adds the comparison predicate and a catalog entry bound reflectively to that constructor.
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
public final class AssetValueGreaterThanSelectionAnalytic extends AbstractAssetValueSelectionAnalytic {

    /**
     * Built once when the class loads; it is null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public AssetValueGreaterThanSelectionAnalytic(AssetDoubleAnalytic holdings,
            SummaryDoubleAnalytic comparisonValue) {
        super(holdings, comparisonValue);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue) {
        // Strict and without tolerance, unlike the equal-value analytic. With a comparison of 10,
        // a value of 10 is dropped and 10.0000001 is kept. A NaN value or NaN comparison always
        // yields false.
        return assetValue > comparisonValue;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to filter based on a user specified scalar value.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "Value to use as filtering criteria. Asset will be kept if its portfolio value is greater than this value.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "comparisonValue", msg));

        CatalogItem cItem = null;
        try {
            // The lookup must name the exact parameter types of the public constructor, or
            // NoSuchMethodException is thrown.
            Constructor<AssetValueGreaterThanSelectionAnalytic> ctor = AssetValueGreaterThanSelectionAnalytic.class
                    .getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem(
                    "assetValueGreaterThan",
                    "Analytic to filter the values of a user specified asset-double attribute or asset holdings based on a user-specified scalar value.",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // cItem stays null here, so CATALOG_ITEM is null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
