package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic for the specific return of an asset against a risk model. It cannot be evaluated directly and is only
 * available via a precomputed PA task.
 */
public final class AssetSpecificReturn extends AbstractAssetDoubleAnalytic {
    
    /** The catalog item information. It is what the ATI method is based on */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    /**
     *  The single constructor for this analytic
     * @param riskModel The risk model analytic
     */
    public AssetSpecificReturn( FactorRiskModelAnalytic riskModel )
    {
        // The risk model is the only declared dependency. evaluate never reads it.
        super( Lists.newArrayList( (Analytic)riskModel ) );
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) { 
        // This always throws. Values for this analytic come only from a precomputed PA task, and
        // direct evaluation is reported as an EvaluationException tied to the base context.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }
    
    /**
     * Creates the catalog item for this analytic class
     * 
     * @return A <code>CatalogItem</code> object.
     */
    private static CatalogItem createCatalogItem() {
        // Create the parameters for the implementing analytic constructor
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when computing the asset's MCFR values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        
        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // This must match the one-argument constructor. Otherwise CATALOG_ITEM is null.
            Constructor<AssetSpecificReturn> ctor = AssetSpecificReturn.class.getConstructor(FactorRiskModelAnalytic.class);
            cItem = new CatalogItem("specificReturn", "Analytic returning asset specific returns", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
