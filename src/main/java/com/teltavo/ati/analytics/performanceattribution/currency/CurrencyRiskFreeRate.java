/*
 * Declares a currency-to-double analytic for each currency's risk-free rate that takes no argument
 * analytics; its evaluate always throws EvaluationException, so it yields no values when evaluated
 * directly. CurrencyAnalyticsUtils.getCurrencyRiskFreeRate returns a new instance. The static
 * catalog item registers the public no-argument constructor as currencyRiskFreeRate, with type
 * CURRENCY_DOUBLE and no parameters.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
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
 * A convenient analytic for retrieving the currency risk free rate.
 **/
public class CurrencyRiskFreeRate extends AbstractCurrencyDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * This constructor must stay public and parameterless for the reflective getConstructor()
     * lookup in createCatalogItem.
     */
    public CurrencyRiskFreeRate() {
        super(Lists.<Analytic<?, ?>> newArrayList());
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
        // A failed lookup prints the trace and leaves CATALOG_ITEM null.
        CatalogItem cItem = null;
        try {
            final Constructor<CurrencyRiskFreeRate> ctor = CurrencyRiskFreeRate.class.getConstructor();
            cItem = new CatalogItem("currencyRiskFreeRate", "Analytic returning the return of the currency exchange rate", ctor, ParameterType.CURRENCY_DOUBLE, parameters);
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
