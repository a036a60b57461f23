/*
 * Registers a per-factor variance analytic in the catalog under fbpaVariance and records its
 * holdings input as a dependency through the superclass. The object keeps no state of its own, and
 * its evaluate throws on every call with the base context attached.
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
 * Analytic representing the factor variance for each factor; only available via the precomputed PA task.
 */
public final class FactorPAVarianceAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder> implements PAFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * The holdings are held only in the superclass dependency list; no field here keeps them.
     */
    public FactorPAVarianceAnalytic(AssetDoubleAnalytic holdings) {
        super(Lists.newArrayList(holdings));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder decomp) {
        // Throws whatever the holder, so no value is ever produced by this method.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The portfolio for which the factor variance is to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));

        CatalogItem cItem = null;
        try {
            // The catalog lists a single portfolio parameter, which matches this one-argument
            // constructor. If the lookup fails, the trace is printed and CATALOG_ITEM is null.
            Constructor<FactorPAVarianceAnalytic> ctor = FactorPAVarianceAnalytic.class.getConstructor(new Class<?>[]{AssetDoubleAnalytic.class});
            cItem = new CatalogItem("fbpaVariance", "Analytic returning the factor variance for each factor", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
