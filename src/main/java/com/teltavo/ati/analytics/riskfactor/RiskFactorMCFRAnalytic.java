/*
 * Returns the marginal contribution to factor risk for each factor of the decomposition's risk
 * model, for the portfolio given by the holdings analytic. The holdings are resolved through
 * CompositeAssetConstituentsResolver into an asset-to-weight map. Its key set selects the model
 * and is also passed as the asset set to FactorRiskModelAnalytics.computeFactorMCFR, whose map is
 * returned unchanged.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.analytics.FactorRiskModelAnalytics;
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
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class RiskFactorMCFRAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    private final AssetDoubleAnalytic holdings;
    
    public RiskFactorMCFRAnalytic(AssetDoubleAnalytic holdings) {
    	super(Lists.newArrayList(holdings));
        this.holdings = holdings;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
        // Resolved again on every call with a null argument; the map supplies both the weights and
        // the set of assets.
        Map<Asset, Double> folio =
            context.evaluate(new CompositeAssetConstituentsResolver(holdings), null);

        // The model is chosen from the decomposition using the evaluation context and the resolved
        // assets.
        FactorRiskModel frm = decomp.getDecompositionRiskModel(context, folio.keySet());
        // The asset set passed is the key set of folio itself, so the computation covers exactly
        // the held assets.
        return FactorRiskModelAnalytics.computeFactorMCFR( frm, folio, folio.keySet() );
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The portfolio for which factor MCFR values are to be computed";
        // One portfolio parameter, matching the AssetDoubleAnalytic constructor looked up below.
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        
        CatalogItem cItem = null;
        try {
            Constructor<RiskFactorMCFRAnalytic> ctor = RiskFactorMCFRAnalytic.class
                .getConstructor(AssetDoubleAnalytic.class);
            // Registered as "factorMcfr" with a result keyed by factor name.
            cItem = new CatalogItem("factorMcfr",
                    "Analytic returning the marginal contribution to factor risk for each factor of the risk model", ctor,
                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
            
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
