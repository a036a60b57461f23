/*
 * Divides every value of a return-based PA map analytic by one summary double. evaluate has the
 * context evaluate the values with the holder and the summary analytic with a null holder. It then
 * passes the values and the reciprocal of the summary to Analytics.scale. CATALOG_ITEM registers
 * the two-argument constructor under "rbpaScaling".
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 *  Returns PA analytic that will scale values given
 */
public final class ReturnsPAScaleAnalytic extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Despite its name, this holds the values-to-scale operand.
     */
    private final ReturnBasedPAAnalytic holdings;
    private final SummaryDoubleAnalytic scaleFactor;

    public ReturnsPAScaleAnalytic(ReturnBasedPAAnalytic valuesToScale, SummaryDoubleAnalytic scalingFactor) {
        // The superclass receives the values first, then the factor.
        super(Lists.newArrayList(new Object[] {valuesToScale, scalingFactor}));
        this.holdings = valuesToScale;
        this.scaleFactor = scalingFactor;
    }

    /**
     * Worked example: a summary value of 4 gives 1/4 = 0.25 as the factor handed to
     * Analytics.scale; the summary analytic is evaluated with a null holder, unlike the values.
     */
    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder helper) {
        // Here we are not scaling the values but instead dividing by scaling factor (thus the 1/x)
        return Analytics.scale(context.evaluate(holdings, helper), 1D / context.evaluate(scaleFactor, null).doubleValue());
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "Return based PA analytic values to scale";
        // First parameter, matching the constructor's ReturnBasedPAAnalytic argument.
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "valuesToScale", msg));

        msg = "The value to use in order to scale the return based PA analytic values";
        // Declared as a double parameter and bound to the constructor's SummaryDoubleAnalytic
        // argument.
        parameters.add(ParameterDefinition.createDoubleParameter("scaleValue", msg));

        CatalogItem cItem = null;
        try {
            Constructor<ReturnsPAScaleAnalytic> ctor;
            // The argument types must match the public constructor exactly for getConstructor to
            // find it.
            ctor = ReturnsPAScaleAnalytic.class.getConstructor(ReturnBasedPAAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("rbpaScaling", "Analytic to scale specified string-double returns PA values", ctor,
                                    ParameterType.STRING_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // If the lookup fails, the stack trace is printed and CATALOG_ITEM ends up null.
            ex.printStackTrace();
        }

        return cItem;
    }
}
