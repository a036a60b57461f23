package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic which can compute the Marginal Contribution to Risk (MCTR) values of a holdings using a given FRM model. 
 */
public final class AssetMctrAnalytic extends AbstractAssetDoubleAnalytic {
    
    /** The catalog item information. It is what the ATI method is based on */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /** The analytic computing the FRM */
    private final FactorRiskModelAnalytic frmAnalytic;
    
    /** The analytic computing the asset holdings */
    private final AssetDoubleAnalytic holdings;

    /**
     * Default constructor specifying the dependencies
     * 
     * @param factorRiskModel The risk model to use for the computation.
     * @param holdings The portfolio used for the computation.
     */
    public AssetMctrAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings) {
        // Both inputs are registered as dependencies, in the same order as the catalog parameters.
        super(Lists.newArrayList((Analytic)factorRiskModel, (Analytic)holdings));
        
        this.frmAnalytic = factorRiskModel;
        this.holdings = holdings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
        // Resolve the holdings into the constituents of their composite assets
        AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(holdings);
        // The full holdings are needed for the MCTR of any asset, so they are evaluated without
        // restriction.
        Map<Asset, Double> holdingsCoef = context.evaluate(portfolioAnalytic, null);
        
        // Compute the final restricted assets
        Set<Asset> frmRestrictedAssets = getFrmRestrictedAssets(holdingsCoef, restrictedAssets);
        
        // Retrieve the FRM
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);
        
        // Compute the MCTR values
        return FactorRiskModelAnalytics.computeMCTR(frm, holdingsCoef, frmRestrictedAssets);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * Combines the holdings assets with the non-composite restricted assets.
     * 
     * @param holdings The holdings.
     * @param restrictedAssets The initial restricted assets.
     * 
     * @return The final restricted assets, or null if there is no restriction.
     */
    protected static Set<Asset> getFrmRestrictedAssets(Map<Asset, Double> holdings, Set<Asset> restrictedAssets) {
        // All the assets of the holdings are always needed
        Set<Asset> frmRestrictedAssets = holdings.keySet();
        
        // This method is shared with the MCSR and specific risk analytics. Example: holdings {A,
        // B} and restriction {B, C, K}, with K composite, give {A, B, C}. A null restriction
        // yields null rather than the holdings keys, so the FRM is then requested unrestricted.
        if (restrictedAssets != null) {
            // Filter out all CompositeAsset
            frmRestrictedAssets = Sets.union(frmRestrictedAssets, Sets.newHashSet(Iterables.filter(restrictedAssets, 
                                                                                                  new Predicate<Asset>() {
                                                                                                        @Override
                                                                                                        public boolean apply(Asset item) {
                                                                                                            // Composite assets are dropped only from the
                                                                                                            // requested restriction. The holdings keys are kept
                                                                                                            // as they are.
                                                                                                            return !(item instanceof CompositeAsset);
                                                                                                        }
                                                                                                    })));
        }
        // Otherwise there is no restriction
        else {
            frmRestrictedAssets = null;
        }
        
        // When a restriction is given, the result is an unmodifiable Guava view over the holdings
        // key set and a filtered copy of the restriction. It follows later changes to the holdings
        // map rather than being a snapshot.
        return frmRestrictedAssets;
    }
    
    /**
     * Creates the catalog item for this analytic class
     * 
     * @return A <code>CatalogItem</code> object.
     */
    private static CatalogItem createCatalogItem() {
        // Create the parameters for the implementing analytic constructor
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when computing the asset's MCTR values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        
        msg = "The holdings for which MCTR values are to be computed";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        
        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // This must match the public constructor's parameter types. Otherwise CATALOG_ITEM is
            // null.
            Constructor<AssetMctrAnalytic> ctor = AssetMctrAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("mctr", "Analytic returning the marginal contribution to risk for each asset of a given portfolio holdings as measured by a factor risk model", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
