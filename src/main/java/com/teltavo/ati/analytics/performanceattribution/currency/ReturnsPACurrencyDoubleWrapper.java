/*
 * Adapts a currency-to-double analytic into a string-to-double map so it can serve as a
 * return-based performance attribution analytic. The wrapped analytic is stored in a field and
 * also passed to the base class as its only argument. Evaluate asks the context to evaluate it and
 * rekeys each entry by the currency's ID. The catalog item describes one CURRENCY_DOUBLE
 * parameter, currencyValues, which matches the constructor's single CurrencyDoubleAnalytic
 * parameter, and declares a STRING_DOUBLE result.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.currency.Currency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This Analytic is an analytic that converts an currency->value mapping to an string->value mapping as needed by the
 * Performance Attribution task.
 */
public final class ReturnsPACurrencyDoubleWrapper extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder>implements ReturnBasedPAAnalytic {

    /**
     * Catalog item.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /**
     * The source of the currency values; evaluate asks the context for its result on each call.
     */
    private final CurrencyDoubleAnalytic currencyDoubleAnalytic;

    /**
     * Constructor.
     *
     * @param currencyDoubleAnalytic
     *            the currency double analytic to be converted in to string->value mapping.
     */
    public ReturnsPACurrencyDoubleWrapper(final CurrencyDoubleAnalytic currencyDoubleAnalytic) {
        super(Lists.<Analytic<?, ?>> newArrayList(currencyDoubleAnalytic));
        this.currencyDoubleAnalytic = currencyDoubleAnalytic;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(final EvaluationContext context, final ReturnsPAHolder perfatt) {
        // The ReturnsPAHolder helper is not used; the wrapped analytic is evaluated with a null
        // helper, the only value its Void helper type allows.
        final Map<Currency, Double> v = context.evaluate(currencyDoubleAnalytic, null);
        final Map<String, Double> result = Maps.newHashMap();
        // Only the ID is kept from each Currency key. If two currencies share an ID, the later one
        // in the HashMap's unspecified iteration order overwrites the earlier one. Example: a
        // Currency with ID EUR mapped to 0.02 becomes the entry EUR to 0.02.
        for (final Entry<Currency, Double> entry : v.entrySet()) {
            result.put(entry.getKey().getID(), entry.getValue());
        }
        return result;
    }

    /**
     * Creates catalog item for this analytic.
     *
     * @return catalog item for this analytic
     */
    private static CatalogItem createCatalogItem() {

        final List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The asset->value mapping to be converted";
        parameters.add(ParameterDefinition.createParameter(ParameterType.CURRENCY_DOUBLE, "currencyValues", msg));
        CatalogItem cItem = null;
        try {
            final Constructor<ReturnsPACurrencyDoubleWrapper> ctor = ReturnsPACurrencyDoubleWrapper.class.getConstructor(CurrencyDoubleAnalytic.class);
            cItem = new CatalogItem("rbpaCurrencyDoubleWrapper", "Analytic returning the symbol->value mapping from the currency->value mapping", ctor, ParameterType.STRING_DOUBLE,
                    parameters);
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        }
        return cItem;

    }
}
