/*
 * Supplies a fallback for a summary analytic that can fail. It evaluates the first analytic and,
 * only if that evaluation throws EvaluationException, evaluates and returns the second. It is
 * registered in the catalog as "nullValue" with two double parameters.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public final class NullValueAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    /**
     * Built at class load and null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final SummaryDoubleAnalytic valueA;
    private final SummaryDoubleAnalytic defaultValueA;

    public NullValueAnalytic(SummaryDoubleAnalytic valueA, SummaryDoubleAnalytic defaultValueA) {
        super(Lists.newArrayList(valueA, defaultValueA));
        this.valueA = valueA;
        this.defaultValueA = defaultValueA;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // A null result from valueA is returned as is, and the default is not used for it.
        // Exceptions other than EvaluationException also propagate without falling back.
        try {
            return context.evaluate(valueA, null);
        } catch (EvaluationException ex) {
            // If the default analytic throws as well, that exception leaves this method uncaught.
            return (context.evaluate(defaultValueA, null));
        }
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // The parameter order (value, then defaultValue) must match the constructor's argument
        // order.
        parameters.add(ParameterDefinition.createDoubleParameter("value", "value to be used if present"));
        parameters.add(ParameterDefinition.createDoubleParameter("defaultValue", "value to be used if evaluation of first parameter fails"));
        CatalogItem cItem = null;
        try {
            Constructor<NullValueAnalytic> ctor = NullValueAnalytic.class.getConstructor(new Class[]{SummaryDoubleAnalytic.class, SummaryDoubleAnalytic.class});
            cItem = new CatalogItem("nullValue",
                    "Analytic providing a default value for an analytic that can fail", ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // A missing constructor yields a null catalog item after printing the trace.
            ex.printStackTrace();
        }
        return cItem;
    }
}
