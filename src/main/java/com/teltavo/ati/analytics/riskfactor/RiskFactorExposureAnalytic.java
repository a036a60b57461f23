/*
 * Computes a portfolio's exposure to each factor of the risk model held by the table's risk
 * decomposition. The holdings analytic is resolved through CompositeAssetConstituentsResolver into
 * an asset-to-weight map. That map's key set selects the model from the decomposition. Each
 * factor's data is then combined with the weights by Analytics.computeInnerProduct, giving one
 * value per factor name.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class RiskFactorExposureAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    private final AssetDoubleAnalytic holdings;
    
    public RiskFactorExposureAnalytic(AssetDoubleAnalytic holdings) {
    	super(Lists.newArrayList(holdings));
        this.holdings = holdings;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
        	
    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
        // A new resolver wraps the holdings on every call and is evaluated with a null argument.
        // Its map serves both to choose the model and as the weights.
        Map<Asset, Double> folio =
            context.evaluate(new CompositeAssetConstituentsResolver(holdings), null);

        // The resolved assets are passed so that the decomposition chooses its model for exactly
        // those holdings.
        FactorRiskModel frm = decomp.getDecompositionRiskModel(context, folio.keySet());
        // A missing model fails here with NullPointerException and this message, before any factor
        // is visited.
        Preconditions.checkNotNull(frm, "No such risk model in decomposition");
        Map<String,Double> values = Maps.newHashMap();
        // The map gets one entry per factor name, so a model with no factors yields an empty map,
        // and a repeated name would keep only the last exposure.
        for (String factor : frm.getFactorNames()) {
            double exposure = Analytics.computeInnerProduct( frm.getFactorByName(factor), folio);
            values.put(factor, exposure);
        }
        return values;
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The portfolio for which factor exposure values are to be computed";
        // The single portfolio parameter corresponds to the AssetDoubleAnalytic constructor
        // argument looked up below.
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        
        CatalogItem cItem = null;
        try {
            Constructor<RiskFactorExposureAnalytic> ctor = RiskFactorExposureAnalytic.class
                .getConstructor(AssetDoubleAnalytic.class);
            // Registered as "factorExposure"; the result is a map keyed by factor name.
            cItem = new CatalogItem("factorExposure",
                    "Analytic returning the portfolio exposure to each factor of the table's risk model", ctor,
                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
            
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
