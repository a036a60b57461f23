package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Looks up the "Risk-Free Rate" currency attribute on the context date for the currency named by
 * the wrapped analytic.
 */
public class RiskFreeRateLookup extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	public static final String ID_ATT_RISKFREE_RATE = "Risk-Free Rate";
	public static final CatalogItem CATALOG_ITEM = RiskFreeRateLookup.createCatalogItem();

	/** the currency for whom we want to lookup the risk-free rate */
	private final SummaryStringAnalytic currencyName;

	/**
	 * Constructs a new RiskFreeRateLookup with a SummaryStringAnalytic providing the currency.
	 * 
	 * @param currencyName The currency for which the risk-free rate will be looked up.
	 */
	public RiskFreeRateLookup(SummaryStringAnalytic currencyName) {
		super(Lists.newArrayList(currencyName));
		this.currencyName = currencyName;
	}

	/**
	 * Alternate constructor taking a String.
	 * 
	 * @param currencyName - The currency for which the risk-free rate will be looked up.
	 */
	public RiskFreeRateLookup(String currencyName) {
		// Wraps the name so direct construction and the catalog constructor share one body.
		this(new StringWrapper(currencyName));
	}

	/** {@inheritDoc} */
	@Override
	public Double evaluate(EvaluationContext context, Void holder) {
		AnalyticsContext analyticContext = context.getBaseContext();
		IDataController dataController = analyticContext.getController();
		LocalDate date = analyticContext.getDate();

		CurrencyAttribute attr = dataController.getCurrencyAttribute(ID_ATT_RISKFREE_RATE, date);
		String currencyName = context.evaluate(this.currencyName, null);

		// A Currency built from the name alone serves as the key into the attribute.
		Currency currency = new Currency(currencyName, null);

		// Yields null instead of throwing when the date has no such attribute, so callers must
		// handle a null Double. A stored value that is not a Double fails the cast.
		if (attr != null)
			return attr.get(currency);
		else
			return null;
	}

	/** {@inheritDoc} */
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(ParameterDefinition.createStringParameter("currency", "currency name"));

		CatalogItem cItem = null;
		try {
			// Must match the SummaryStringAnalytic constructor, which is the one the catalog binds
			// to.
			Constructor<RiskFreeRateLookup> ctor = RiskFreeRateLookup.class.getConstructor(SummaryStringAnalytic.class);
			cItem = new CatalogItem("riskFreeRate", "Analytic returning riskfree-rate the specified currency", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
