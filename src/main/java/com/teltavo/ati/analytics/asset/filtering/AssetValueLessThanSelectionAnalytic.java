/*
 * Filters per-asset values, keeping only those strictly below a scalar comparison value, and
 * registers itself in the catalog as "assetValueLessThan". Both constructor arguments go to the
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
 * Returns those assets with a portfolio value less than the given value.
 */
public final class AssetValueLessThanSelectionAnalytic extends AbstractAssetValueSelectionAnalytic{

    /**
     * Built once when the class loads. It stays null if the reflective constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    public AssetValueLessThanSelectionAnalytic(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic comparisonValue){
        super(holdings, comparisonValue);
    }


    @Override
    public CatalogItem getCatalogItem(){
        return CATALOG_ITEM;
    }


    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue){
        // The comparison is strict: with a comparison value of 10, an asset at 10 is dropped and
        // one at 9.99 is kept.
        return assetValue < comparisonValue;
    }


    private static CatalogItem createCatalogItem(){
        // The parameters are listed in the same order as the constructor's arguments: holdings
        // first, then comparisonValue.
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "Asset attribute or holdings to filter based on a user specified scalar value.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));

        msg = "Value to use as filtering criteria. Asset will be kept if its portfolio value is less than this value.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "comparisonValue", msg));

        CatalogItem cItem = null;
        try{
            // If no public constructor has exactly these parameter types, the exception is printed
            // and null is returned.
            Constructor<AssetValueLessThanSelectionAnalytic> ctor = AssetValueLessThanSelectionAnalytic.class.getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("assetValueLessThan", "Analytic to filter the values of a user specified asset-double attribute "
                + "or asset holdings based on a user-specified scalar value.", ctor, ParameterType.ASSET_DOUBLE, parameters);
        }catch(NoSuchMethodException ex){
            ex.printStackTrace();
        }
        return cItem;
    }

}
