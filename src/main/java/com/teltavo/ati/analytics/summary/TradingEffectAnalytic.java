/*
 * Declares a trading-effect analytic for a named portfolio that cannot be computed in place:
 * evaluate always throws an EvaluationException, so the value is only available from a precomputed
 * PA task, as its message says. The String constructor wraps the name in a StringWrapper and
 * delegates to the SummaryStringAnalytic constructor, which the catalog entry also uses.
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

public final class TradingEffectAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Constructs an instance for the trading effect of the named portfolio.
     * 
     * @param folioName - portfolio name
     * 
     */
    public TradingEffectAnalytic(String folioName) {
        this(new StringWrapper(folioName));
    }

    /**
     * Constructs an instance for the trading effect of the named portfolio.
     * 
     * @param folioName - portfolio name
     * 
     */
    public TradingEffectAnalytic(SummaryStringAnalytic folioName) {
        // The portfolio name is kept only as the single child of the base class; no field holds
        // it.
        super(Lists.newArrayList(new Object[] {folioName}));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // Any direct evaluation fails here, with the base context and this analytic attached to
        // the exception.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // Declared with type STRING, the parameter corresponds to the SummaryStringAnalytic
        // constructor looked up below rather than the String one.
        parameters.add(new ParameterDefinition(ParameterType.STRING, "folioName", "the name of the portfolio for the trading effect"));
        CatalogItem cItem = null;
        try {
            Constructor<TradingEffectAnalytic> ctor = TradingEffectAnalytic.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("tradingEffect", "Analytic returning the trading effect of a portfolio", ctor, ParameterType.DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
