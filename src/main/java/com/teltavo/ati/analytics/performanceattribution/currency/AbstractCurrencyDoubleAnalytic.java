/*
 * Fixes the analytic's result to a Currency-to-Double map with a Void helper, and passes the
 * constructor's argument analytics to AbstractAnalytic unchanged.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.model.currency.Currency;

import java.util.List;
import java.util.Map;

public abstract class AbstractCurrencyDoubleAnalytic extends AbstractAnalytic<Map<Currency, Double>, Void>implements CurrencyDoubleAnalytic {

    public AbstractCurrencyDoubleAnalytic(final List<? extends Object> args) {
        super(args);
    }
}
