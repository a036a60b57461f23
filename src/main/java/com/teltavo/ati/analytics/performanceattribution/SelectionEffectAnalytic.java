/*
 * Declares a selection-effect analytic for the catalog whose own evaluate throws on every call. As
 * an ItfEffect it can be placed in the effect list that TotalEffectAnalytic sums. The portfolio
 * and benchmark arguments only reach the superclass, and CATALOG_ITEM registers the two-argument
 * constructor under "rb-selection-effect".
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

/**
 * An analytic for the selection effect for returns based PA, only available via a precomputed PA task.
 */
public final class SelectionEffectAnalytic extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic, ItfEffect {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public SelectionEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark) {
        // Holdings and benchmark are passed only to the superclass and are not kept in fields;
        // evaluate does not read them.
        super(Lists.newArrayList(new AssetDoubleAnalytic[] {holdings, benchmark} ));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Thrown for every holder, with the base context and this analytic attached to the
        // exception.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    @SuppressWarnings("unchecked")
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The portfolio for which the selection effects are to be computed";
        // The portfolio parameter comes first, matching the holdings argument of the constructor.
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));

        msg = "The benchmark to be used for attribution";
        // The benchmark parameter comes second, matching the constructor's benchmark argument.
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));

        CatalogItem cItem = null;
        try {
            Constructor<SelectionEffectAnalytic> ctor;
            // Both arguments are AssetDoubleAnalytic, so getConstructor must be given that type
            // twice.
            ctor = SelectionEffectAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
            // Registered with result type CLASSIFICATION_NODE_DOUBLE, while evaluate is declared
            // to return a string-to-double map.
            cItem = new CatalogItem("rb-selection-effect", "Analytic returning the selection effect for the given portfolio and benchmark",
                                    ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // If the lookup fails, the stack trace is printed and null is returned.
            ex.printStackTrace();
        }
        return cItem;
    }
}
