package com.teltavo.analytics;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Thrown when assets that must be valued have no price in the price attribute.
 */
public class AssetPriceNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String missingAssetSymbols;

	/**
	 * The missing symbols are listed in asset order, comma-separated.
	 */
	public AssetPriceNotFoundException(Set<Asset> missingAssets, Attribute<CurrencyValue> prices)
	{
		this(Joiner.on(", ").join(Sets.newTreeSet(missingAssets)), prices);
	}

	private AssetPriceNotFoundException(String symbols, Attribute<CurrencyValue> prices)
	{
		super("price attribute '" + prices.getName() + "' has no price for asset(s) [" + symbols + "] on [" + prices.getDate() + "]");
		missingAssetSymbols = symbols;
	}

	public String getMissingAssetSymbols()
	{
		return missingAssetSymbols;
	}
}
