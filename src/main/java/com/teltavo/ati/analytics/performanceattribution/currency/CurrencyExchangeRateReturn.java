/*
 * Declares a currency-to-double analytic for exchange-rate returns against a base currency; its
 * evaluate always throws EvaluationException, so it yields no values when evaluated directly. The
 * base currency arrives as a string analytic and is kept only as the single entry in the base
 * class's argument list. CurrencyAnalyticsUtils creates it from a plain symbol wrapped in
 * StringWrapper. The catalog item names one string parameter, baseCurrency, to match the
 * constructor's single SummaryStringAnalytic parameter.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.currency.Currency;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * A convenient analytic for retrieving the currency return.
 **/
public class CurrencyExchangeRateReturn extends AbstractCurrencyDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Constructor.
     *
     * @param baseCurrencyName
     *            base currency name.
     */
    public CurrencyExchangeRateReturn(final SummaryStringAnalytic baseCurrencyName) {
        // The base currency analytic is not stored in a field; it is held only through the
        // argument list passed to the base class.
        super(Lists.<Analytic<?, ?>> newArrayList(baseCurrencyName));
    }

    @Override
    public Map<Currency, Double> evaluate(final EvaluationContext context, final Void helper) {
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * Creates catalog item.
     *
     * @return catalog item
     */
    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The asset base currency symbol";
        parameters.add(ParameterDefinition.createStringParameter("baseCurrency", msg));
        CatalogItem cItem = null;
        try {
            // The parameter type given here must match the constructor's declared type exactly, or
            // getConstructor throws and CATALOG_ITEM ends up null.
            final Constructor<CurrencyExchangeRateReturn> ctor = CurrencyExchangeRateReturn.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("currencyExchangeRateReturn", "Analytic returning the return of the currency exchange rate", ctor, ParameterType.CURRENCY_DOUBLE,
                    parameters);
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;

    }
}
