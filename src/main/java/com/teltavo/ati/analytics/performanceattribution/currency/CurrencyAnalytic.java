package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.currency.Currency;

import java.util.Map;

/**
 * This class is an abstract Currency analytic.
 *
 * @param <T>
 *            the class object of values returned by this recipe.
 */
public interface CurrencyAnalytic<T> extends Analytic<Map<Currency, T>, Void> {

    /**
     * Returns one value per currency. The helper is Void, so callers in this package pass null.
     */
    @Override
    Map<Currency, T> evaluate(final EvaluationContext context, final Void helper);

}
