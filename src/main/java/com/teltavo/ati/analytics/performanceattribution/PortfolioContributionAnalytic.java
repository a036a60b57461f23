/*
 * Registers a portfolio-contribution analytic under rb-portfolio-contribution, with one holdings
 * input held only as a superclass dependency. Direct evaluation throws on every call, so the class
 * supplies only its catalog entry and dependency.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class PortfolioContributionAnalytic extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public PortfolioContributionAnalytic(AssetDoubleAnalytic holdings) {
        // The holdings go to the superclass as the sole dependency and are not kept in a field.
        super(Lists.newArrayList(holdings));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Throws whatever the holder, carrying the base context and this analytic.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The portfolio for which the contributions are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));

        CatalogItem cItem = null;
        try {
            // The single portfolio parameter matches this one-argument constructor. On failure the
            // trace is printed and CATALOG_ITEM is null.
            Constructor<PortfolioContributionAnalytic> ctor = PortfolioContributionAnalytic.class.getConstructor(new Class<?>[]{AssetDoubleAnalytic.class});
            cItem = new CatalogItem("rb-portfolio-contribution", "Analytic returning the portfolio contribution for the given portfolio", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
