/*
 * Sums a list of effect analytics key by key. The constructor copies the list, and evaluate starts
 * from an empty HashMap. It then evaluates each effect with the same holder in list order, folding
 * every result in with Analytics.computeAddition. An empty list therefore yields an empty map.
 * Holdings and benchmark are passed only to the superclass, and CATALOG_ITEM registers the
 * three-argument constructor under "rb-total-effect".
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * An analytic for computing the total effect for returns based PA as the sum of the given effects.
 */
public final class TotalEffectAnalytic extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic, ItfEffect {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final List<ItfEffect> effects;

    public TotalEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark, List<ItfEffect> effectsToSum) {
        // The superclass gets holdings, benchmark and the caller's original list, in that order.
        super(getParameters(holdings, benchmark, effectsToSum));
        // Lists.newArrayList copies the list, so later changes to effectsToSum do not change which
        // effects are summed here.
        this.effects = Lists.newArrayList(effectsToSum);
    }

    /**
     * Returns exactly three elements; the effect list is added as one element, not spread out into
     * its members.
     */
    private static List<? extends Object> getParameters(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark, List<ItfEffect> effects) {
        List<Object> analytics = Lists.newArrayList();
        analytics.add(holdings);
        analytics.add(benchmark);
        analytics.add(effects);
        return analytics;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Starting from an empty map is what gives no effects an empty result.
        Map<String, Double> result = Maps.newHashMap();
        for (ItfEffect effect : effects) {
            // With effects [E1, E2] the result is computeAddition(computeAddition({}, E1), E2);
            // each effect is evaluated against the same holder.
            Map<String, Double> effect1 = context.evaluate(effect, perfatt);
            result = Analytics.computeAddition(result, effect1);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The portfolio for which the total effects are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));

        msg = "The benchmark to be used for attribution";
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));

        msg = "The list of effects to sum";
        // The effect list is declared as a double parameter in third position, matching the
        // constructor's List argument.
        parameters.add(ParameterDefinition.createDoubleParameter("effects", msg));

        CatalogItem cItem = null;
        try {
            Constructor<TotalEffectAnalytic> ctor;
            // getConstructor takes the raw List class because generic type arguments are erased at
            // runtime.
            ctor = TotalEffectAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, List.class);
            // Registered with result type CLASSIFICATION_NODE_DOUBLE, while evaluate is declared
            // to return a string-to-double map.
            cItem = new CatalogItem("rb-total-effect", "Analytic returning the total effect for the given list of effect", ctor,
                                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // If the lookup fails, the stack trace is printed and null is returned.
            ex.printStackTrace();
        }

        return cItem;
    }

}
