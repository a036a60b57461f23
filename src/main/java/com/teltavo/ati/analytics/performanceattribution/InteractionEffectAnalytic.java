/*
 * Registers an interaction-effect analytic for a portfolio against a benchmark under
 * rb-interaction-effect. Both inputs become superclass dependencies and no fields are kept. Direct
 * evaluation throws on every call, so the class contributes only its catalog entry and dependency
 * list.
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

public final class InteractionEffectAnalytic extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic, ItfEffect{

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Argument order matters: the catalog lists the portfolio parameter first and the benchmark
     * second, matching holdings then benchmark here.
     */
    public InteractionEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark) {
        super(Lists.newArrayList(holdings, benchmark));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Every call throws, carrying the base context and this analytic in the exception.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The portfolio for which the interaction effects are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        msg = "The benchmark to be used for attribution";
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));

        CatalogItem cItem = null;
        try {
            // Both parameters share the AssetDoubleAnalytic type, so the lookup needs two entries
            // in that order. On failure the trace is printed and CATALOG_ITEM is null.
            Constructor<InteractionEffectAnalytic> ctor = InteractionEffectAnalytic.class.getConstructor(new Class<?>[]{AssetDoubleAnalytic.class, AssetDoubleAnalytic.class});
            cItem = new CatalogItem("rb-interaction-effect", "Analytic returning the interaction effect for the given portfolio and benchmark", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
