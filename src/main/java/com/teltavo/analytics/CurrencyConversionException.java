/*
 * Unchecked exception raised when a price attribute holds an asset whose price cannot be converted
 * from its currency. It keeps the asset, the attribute and the underlying missing-currency
 * exception for callers.
 */
package com.teltavo.analytics;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyAttributeConstituentNotFoundException;
import com.teltavo.model.currency.CurrencyValue;

public class CurrencyConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	private final Asset asset;
	private final Attribute<CurrencyValue> prices;
	private final CurrencyAttributeConstituentNotFoundException exception;

	public CurrencyConversionException(CurrencyAttributeConstituentNotFoundException cnf, Asset a, Attribute<CurrencyValue> prices)
	{
		// The message names the attribute, asset symbol, missing currency ID and attribute date;
		// the cause is stored in a field, not passed to super.
		super("price attribute '" + prices.getName() + "' contains asset '" + a.getSymbol() + "' which can not be converted from currency '" + cnf.getMissingCurrency().getID() + "' on "  + "[" + prices.getDate().toString() + "]");
		asset = a;
		exception = cnf;
		this.prices = prices;
	}

	public Asset getAsset()
	{
		return asset;
	}

	public Attribute<CurrencyValue> getPrices()
	{
		return prices;
	}

	public CurrencyAttributeConstituentNotFoundException getCurrencyAttributeConstituentNotFoundException()
	{
		return exception;
	}
}
