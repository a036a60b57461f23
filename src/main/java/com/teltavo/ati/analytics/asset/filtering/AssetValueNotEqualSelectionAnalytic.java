/*
 * Filters per-asset values, keeping those that differ from a scalar comparison value, and
 * registers itself in the catalog as "assetValueNotEqual". Both constructor arguments go to the
 * shared selection base class, and this class supplies only the comparison rule.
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
 * Returns those assets with a portfolio value different from the given value.
 */
public final class AssetValueNotEqualSelectionAnalytic extends AbstractAssetValueSelectionAnalytic{

    /**
     * Built once when the class loads. It stays null if the reflective constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    public AssetValueNotEqualSelectionAnalytic(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic comparisonValue){
        super(holdings, comparisonValue);
    }


    @Override
    public CatalogItem getCatalogItem(){
        return CATALOG_ITEM;
    }


    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue){
        // Uses an absolute tolerance instead of !=. Comparing 5.0 with 5.000000001 gives a
        // difference of 1e-9, which counts as equal, so the asset is dropped. Comparing 5.0 with
        // 5.00001 keeps it.
        return Math.abs(comparisonValue - assetValue) > 1e-8;
    }


    private static CatalogItem createCatalogItem(){
        // The parameters are listed in the same order as the constructor's arguments: holdings
        // first, then comparisonValue.
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "Asset attribute or holdings to filter based on a user specified scalar value.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));

        msg = "Value to use as filtering criteria. Asset will be kept if its portfolio value is not equal to this value.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "comparisonValue", msg));

        CatalogItem cItem = null;
        try{
            // If no public constructor has exactly these parameter types, the exception is printed
            // and null is returned.
            Constructor<AssetValueNotEqualSelectionAnalytic> ctor = AssetValueNotEqualSelectionAnalytic.class.getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("assetValueNotEqual", "Analytic to filter the values of a user specified asset-double attribute "
                + "or asset holdings based on a user-specified scalar value.", ctor, ParameterType.ASSET_DOUBLE, parameters);
        }catch(NoSuchMethodException ex){
            ex.printStackTrace();
        }
        return cItem;
    }
}
