package com.teltavo.model.account;

import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyAttributeConstituentNotFoundException;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named, dated set of positions, held as an attribute whose unit type tells how it is
 * valued, and a reference value (the size the positions are measured against).
 */
public abstract class AbstractPortfolio {
	private final String name;
	private final String description;
	private final LocalDate date;
	private CurrencyValue specificReferenceValue;
	private ReferenceValueType referenceValueType = ReferenceValueType.MARKET_VALUE;

	/**
	 * description may be null; the tags are not kept.
	 */
	protected AbstractPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		this.name = name;
		this.description = description;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocalDate getDate() {
		return date;
	}

	public abstract Attribute<?> getHoldings();

	public Set<Asset> getAssets() {
		return getHoldings().keySet();
	}

	public void removeAsset(Asset asset) {
		getHoldings().remove(asset);
	}

	/**
	 * Fixes the reference value, whatever the positions are worth.
	 */
	public void setSpecificReferenceValue(CurrencyValue value) {
		specificReferenceValue = value;
	}

	protected CurrencyValue getSpecificReferenceValue() {
		return specificReferenceValue;
	}

	public void setReferenceValueType(ReferenceValueType type) {
		referenceValueType = type;
	}

	/**
	 * The reference value in baseCurrency: the specific reference value if set, otherwise the
	 * value of the positions as the reference value type says. A missing price or exchange rate
	 * throws, unless a handler is given: it is then handed the error and null is returned.
	 */
	public CurrencyValue computeReferenceValue(boolean excludeFutureNotional, Attribute<CurrencyValue> prices, Currency baseCurrency,
			CurrencyAttribute exchangeRates, DefaultErrorHandler handler) {
		try {
			if (specificReferenceValue != null) {
				return Converter.convert(specificReferenceValue, baseCurrency, exchangeRates);
			}
			boolean withFutures = referenceValueType == ReferenceValueType.NET_VALUE && !excludeFutureNotional;
			double value = 0.0d;
			for (Map.Entry<Asset, Double> e : computeBaseCurrencyValues(prices, baseCurrency, exchangeRates).entrySet()) {
				if (withFutures || !(e.getKey() instanceof FutureAsset)) {
					value += e.getValue();
				}
			}
			return new CurrencyValue(baseCurrency, value);
		} catch (AssetPriceNotFoundException | CurrencyAttributeConstituentNotFoundException e) {
			if (handler == null) {
				throw e;
			}
			handler.handleError(e);
			return null;
		}
	}

	/**
	 * The value of each position in baseCurrency: a currency amount converted, or a share count
	 * times the converted price. Assets without a price throw AssetPriceNotFoundException.
	 */
	protected Map<Asset, Double> computeBaseCurrencyValues(Attribute<CurrencyValue> prices, Currency baseCurrency, CurrencyAttribute exchangeRates) {
		Map<Asset, Double> values = Maps.newHashMap();
		Set<Asset> noPrice = Sets.newHashSet();
		for (Map.Entry<Asset, ?> e : getHoldings().entrySet()) {
			if (e.getValue() instanceof CurrencyValue) {
				values.put(e.getKey(), Converter.convert((CurrencyValue) e.getValue(), baseCurrency, exchangeRates).getValue());
			} else if (prices.containsAsset(e.getKey())) {
				values.put(e.getKey(), (Double) e.getValue() * Converter.convert(prices.get(e.getKey()), baseCurrency, exchangeRates).getValue());
			} else {
				noPrice.add(e.getKey());
			}
		}
		if (!noPrice.isEmpty()) {
			throw new AssetPriceNotFoundException(noPrice, prices);
		}
		return values;
	}
}
