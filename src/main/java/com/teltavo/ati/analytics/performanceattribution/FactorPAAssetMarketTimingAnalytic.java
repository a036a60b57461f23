/*
 * Declares a factor-based attribution analytic for the per-asset market-timing contribution, with
 * holdings as its only input, and registers it as fbpaAssetMarketContribution. Evaluating it
 * directly always throws, so its values come from the precomputed PA task.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * For table level: this class is to derive the market timing contribution at the asset level.
 *
 */
public final class FactorPAAssetMarketTimingAnalytic extends AbstractAnalytic<Map<String,Double>,FactorPAHolder> implements PAFactorAnalytic {
    /**
     * Built once at class load; it stays null when the constructor cannot be found reflectively.
     */
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();

    public FactorPAAssetMarketTimingAnalytic(AssetDoubleAnalytic holdings) {
        // The only child is the holdings analytic, matching the single portfolio catalog
        // parameter.
        super(Lists.<AssetDoubleAnalytic> newArrayList(holdings));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String,Double> evaluate(EvaluationContext context, FactorPAHolder perfatt) {
        // Direct evaluation is refused with an EvaluationException naming this node and the base
        // context.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        String msg= "The portfolio for which the contributions are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        CatalogItem cItem= null;
        try {
            // The lookup targets the one-argument public constructor; on NoSuchMethodException the
            // trace is printed and null returned.
            Constructor<FactorPAAssetMarketTimingAnalytic> ctor = FactorPAAssetMarketTimingAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem= new CatalogItem("fbpaAssetMarketContribution", "Analytic returning market timing contribution at the asset level", ctor, ParameterType
                .CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
