/*
 * Turns a weight map from a return-based PA analytic into a map of per-key reciprocals. evaluate
 * has the context evaluate the weight analytic and builds a new HashMap from it. Keys with null
 * values are left out, values that PortfolioUtils treats as a zero holding map to 0, and every
 * other value v maps to 1/v. For example, {A:0.25, B:0.0, C:null} yields {A:4.0, B:0.0}.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.account.PortfolioUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Class representing a reciprocal of a portfolio weight analytic: 1/weight
 */
public final class ReturnsPAWeightInvert extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ReturnBasedPAAnalytic weight;


    public ReturnsPAWeightInvert(ReturnBasedPAAnalytic weight) {
        // The single weight operand is the only value passed to the superclass.
        super(Lists.newArrayList(new ReturnBasedPAAnalytic[] {weight}));
        this.weight = weight;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        Map<String, Double> map1 = context.evaluate(weight, perfatt);
        // Results go into a fresh map, so the evaluated input map is never written to.
        Map<String, Double> map2 = Maps.newHashMap();
        for(Map.Entry<String, Double> entry : map1.entrySet()){
            String key = entry.getKey();
            Double v = entry.getValue();
            // Null weights produce no entry at all, so the result can have fewer keys than the
            // input.
            if (v != null) {
                // A weight counted as zero yields 0 rather than a reciprocal, so a 0.0 weight does
                // not turn into Infinity.
                if (PortfolioUtils.isZeroHoldingValue(v)) {
                    map2.put(key, Double.valueOf(0));
                } else {  // should be 1/v, guard against double rounding errors
                    map2.put(key, 1. / v);
                }
            }
        }

        return map2;
    }

    @SuppressWarnings("unchecked")
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // The single parameter lines up with the one-argument constructor.
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "weight", "portfolio weight"));

        CatalogItem cItem = null;
        try {
            Constructor<ReturnsPAWeightInvert> ctor = ReturnsPAWeightInvert.class.getConstructor(ReturnBasedPAAnalytic.class);
            // Registered under "rbpaWeightInvert" with result type STRING_DOUBLE.
            cItem = new CatalogItem("rbpaWeightInvert", "Analytic invert the portfolio weight", ctor,
                    ParameterType.STRING_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // If the lookup fails, the stack trace is printed and null is returned.
            ex.printStackTrace();
        }

        return cItem;
    }
}
