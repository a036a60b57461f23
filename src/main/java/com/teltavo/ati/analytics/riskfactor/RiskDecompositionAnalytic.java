package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * The factor variance decomposition of the given holdings: one variance per node of the
 * decomposition scheme ("Total", "Factor", the scheme's nodes and "Specific"). When covDist is
 * false the covariance between sibling nodes is kept as explicit "-Covariance" entries; when true
 * it is distributed over the nodes.
 */
public final class RiskDecompositionAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final AssetDoubleAnalytic holdings;
    private final boolean covDist;

    public RiskDecompositionAnalytic(AssetDoubleAnalytic holdings, Boolean covDist) {
        super(Lists.newArrayList(holdings, covDist));
        this.holdings = holdings;
        this.covDist = covDist;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
        // Holdings are resolved into constituents, as for the total variance they are scaled by.
        Map<Asset, Double> folio = context.evaluate(new CompositeAssetConstituentsResolver(holdings), null);
        return decomp.getVarianceMap(context, folio, covDist);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createPortfolioParameter("The portfolio whose variance is decomposed"));
        parameters.add(ParameterDefinition.createBooleanParameter("covDist", "Whether covariances are distributed over the nodes"));

        CatalogItem cItem = null;
        try {
            Constructor<RiskDecompositionAnalytic> ctor = RiskDecompositionAnalytic.class
                .getConstructor(AssetDoubleAnalytic.class, Boolean.class);
            cItem = new CatalogItem("factor-risk-decomposition",
                    "Analytic returning the portfolio variance decomposed over the nodes of the table's risk decomposition", ctor,
                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
