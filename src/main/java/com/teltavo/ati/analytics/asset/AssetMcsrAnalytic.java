package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic which can compute the specific marginal contribution to risk (MCSR) values of a holdings using a given FRM model. 
 */
public final class AssetMcsrAnalytic extends AbstractAssetDoubleAnalytic {
    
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
    public AssetMcsrAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings) {
        // Both inputs are registered as dependencies, in the same order as the constructor
        // parameters and the catalog parameters.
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
        // The holdings are evaluated with no restriction (null), because the MCSR of any asset
        // depends on the whole portfolio and not only on the requested assets.
        Map<Asset, Double> holdingsCoef = context.evaluate(portfolioAnalytic, null);
        
        // Compute the final restricted assets
        Set<Asset> frmRestrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets(holdingsCoef, restrictedAssets);
        
        // Retrieve the FRM
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);
        
        // Compute the MCSR values
        return FactorRiskModelAnalytics.computeMCSR(frm, holdingsCoef, frmRestrictedAssets);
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
        String msg = "The risk model to use when computing the asset's MCSR values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        
        msg = "The holdings for which MCSR values are to be computed";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        
        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // This lookup must match the public constructor's parameter types exactly. If either
            // type changes, the exception below is swallowed and CATALOG_ITEM ends up null.
            Constructor<AssetMcsrAnalytic> ctor = AssetMcsrAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
            // The result type ASSET_DOUBLE matches the Map<Asset, Double> that evaluate returns.
            cItem = new CatalogItem("mcsr", "Analytic returning the specific marginal contribution to risk for each asset of a given portfolio holdings as measured by a factor risk model", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        // This is null when the constructor lookup failed, so class initialisation completes with
        // a null catalog item instead of throwing.
        return cItem;
    }
}
