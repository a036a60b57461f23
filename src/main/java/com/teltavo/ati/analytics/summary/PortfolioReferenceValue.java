/*
 * Resolves a portfolio from its analytic and returns its reference value in the base currency.
 * Prices, exchange rates, the base currency and the future-notional setting are all taken from the
 * base context. It is registered in the catalog as "referenceValue".
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public final class PortfolioReferenceValue extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	/**
	 * Built at class load and null if the reflective lookup fails.
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	private final PortfolioAnalytic folio;

    public PortfolioReferenceValue(PortfolioAnalytic folio) {
        super(Lists.newArrayList(folio));
        this.folio = folio;
	}
	
    @Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

    @Override
	public Double evaluate(EvaluationContext context, Void helper) {
	    // If the portfolio analytic evaluates to null, the call below throws NullPointerException.
	    AbstractPortfolio portfolio = context.evaluate(folio, null);
	    // Passes the exclude-future-notional flag, prices, base currency and exchange rates from
	    // the base context, plus the lenient error handler. getValue then extracts the number from
	    // the returned result.
	    return portfolio.computeReferenceValue(
		    context.getBaseContext().isExcludeFutureNotional(),
		    context.getBaseContext().getPrices(), 
		    context.getBaseContext().getBaseCurrency(),
		    context.getBaseContext().getExchangeRates(), 
		    DefaultErrorHandler.getLenientErrorHandler()).getValue();
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		// The single holdings parameter corresponds to the one PortfolioAnalytic constructor
		// argument.
		parameters.add(ParameterDefinition.createPortfolioHoldingsParameter("the portfolio for which the reference value will be retrieved"));
		CatalogItem cItem = null;
		try {
			Constructor<PortfolioReferenceValue> ctor = PortfolioReferenceValue.class.getConstructor(new Class[] {PortfolioAnalytic.class});
			cItem = new CatalogItem("referenceValue",
						"Analytic returning the reference value in base currency of a given portfolio", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			// On lookup failure the trace is printed and null is returned.
			ex.printStackTrace();
		}
		return cItem;
	}
}
