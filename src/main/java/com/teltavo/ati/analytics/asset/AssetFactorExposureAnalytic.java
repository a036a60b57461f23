/*
 * Returns each asset's exposure to one named factor of a factor risk model. evaluate first
 * evaluates the holdings, wrapped in a CompositeAssetConstituentsResolver, over all assets. It
 * passes the result and the caller's restriction to AssetMctrAnalytic.getFrmRestrictedAssets to
 * get the asset set for the model. It then evaluates the model on that set and returns the model's
 * attribute for the factor name. The constructor order, with model, factor name and holdings,
 * matches the catalog parameter order.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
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

public final class AssetFactorExposureAnalytic extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final FactorRiskModelAnalytic frmAnalytic;
    private final AssetDoubleAnalytic holdings;
    private final SummaryStringAnalytic factorName;

    public AssetFactorExposureAnalytic(FactorRiskModelAnalytic factorRiskModel,
    		                           SummaryStringAnalytic factorName,
    		                           AssetDoubleAnalytic holdings) {
        super(Lists.newArrayList((Analytic<?, ?>) factorRiskModel, 
                (Analytic<?,?>) factorName,
                (Analytic<?, ?>) holdings));
        this.frmAnalytic = factorRiskModel;
        this.holdings = holdings;
        this.factorName = factorName;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
    	// The holdings are evaluated through the resolver wrapper rather than directly.
    	AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(holdings);
        // The holdings are evaluated with a null asset set rather than the caller's restriction;
        // this local shadows the holdings field.
        Map<Asset, Double> holdings = context.evaluate(portfolioAnalytic, null);
    	Set<Asset> frmRestrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets(holdings, restrictedAssets);
        // The risk model is evaluated only over the asset set derived from the holdings and the
        // restriction.
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);
        String factorName = context.evaluate(this.factorName, null);
        // No filtering by restrictedAssets happens here; the result is whatever the model returns
        // for that factor name.
        return frm.getFactorByName(factorName);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * If the reflective lookup fails, the stack trace is printed and null is returned, so
     * CATALOG_ITEM would be null.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        msg = "The factor name";
        parameters.add(ParameterDefinition.createStringParameter("factorName", msg));
        msg = "The portfolio holdings";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        CatalogItem cItem = null;
        try {
            Constructor<AssetFactorExposureAnalytic> ctor =
            		AssetFactorExposureAnalytic.class.getConstructor(
                    FactorRiskModelAnalytic.class, 
                    SummaryStringAnalytic.class,
                    AssetDoubleAnalytic.class);
            cItem = new CatalogItem(
            		"assetExposure", "Analytic returning the asset factor expousre of a factor risk model",                   
                    ctor, ParameterType.ASSET_DOUBLE, parameters);            
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
