package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic that can cast an asset set into an asset-double by returning values of 1.0 for all assets.
 */
public class AssetSetAsAssetDoubleAnalytic extends AbstractAssetDoubleAnalytic {
    
    /** The catalog item information. It is what the ATI method is based on */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    /** The underlying asset set analytic whose result will be cast to an asset-double */
    private final AssetAnalytic<?> analytic;
    
    /**
     * Default <code>AssetDoubleAnalytic</code> constructor.
     * 
     * @param assetAnalytic The underlying asset set analytic whose result will be cast to an asset-double
     */
    public AssetSetAsAssetDoubleAnalytic(AssetAnalytic<?> assetAnalytic) {
        // The single dependency is the asset set analytic. Its type parameter is a wildcard
        // because only the keys of its result are used.
        super(Lists.newArrayList((AssetAnalytic<?>)assetAnalytic));
        
        // evaluate ignores its own restriction and evaluates this analytic with null. The result
        // therefore always holds every asset of the set, each mapped to 1.0.
        this.analytic = assetAnalytic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        // Evaluate the underlying asset set and cast it
        return new AssetSetAssetDoubleMap(context.evaluate(analytic, null));
    }
    
    /**
     * Gets the underlying analytic that this analytic casts into an asset-double.
     * 
     * @return An <code>AssetAnalytic</code> instance.
     */
    public AssetAnalytic<?> getAssetAnalytic() {
        return analytic;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * Creates the catalog item for this analytic class
     * 
     * @return A <code>CatalogItem</code> object.
     */
    private static CatalogItem createCatalogItem() {
        // Create the parameters for the implementing analytic constructor
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset set to be cast as asset-double";
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_SET, "set", msg));
        
        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // AssetAnalytic.class is used because the generic parameter is erased. It must match
            // the constructor's single parameter, or CATALOG_ITEM is null.
            Constructor<AssetSetAsAssetDoubleAnalytic> ctor = AssetSetAsAssetDoubleAnalytic.class.getConstructor(AssetAnalytic.class);
            cItem = new CatalogItem("assetSetAsAssetDouble", "Analytic casting an asset set to an asset-double", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
