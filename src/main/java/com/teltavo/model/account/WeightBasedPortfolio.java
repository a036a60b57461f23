package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of weights of its specific reference value, which it needs to be valued. The weights
 * need not sum to 1; the rest of the reference value is held in no asset.
 */
public class WeightBasedPortfolio extends AbstractPortfolio {
	private final Attribute<Double> holdings;

	public WeightBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(name, description, date, tags);
		holdings = Attribute.getDoubleInstance(name, description, date, UnitType.NUMBER);
	}

	public void addAsset(Asset asset, double weight) {
		holdings.put(asset, weight);
	}

	/**
	 * The weights, with unit NUMBER.
	 */
	@Override
	public Attribute<Double> getHoldings() {
		return holdings;
	}

	/**
	 * Each weight times the specific reference value, in its currency, with unit CURRENCY.
	 */
	public Attribute<CurrencyValue> getCurrencyHoldings() {
		CurrencyValue reference = getSpecificReferenceValue();
		if (reference == null) {
			throw noSpecificReferenceValue();
		}
		Attribute<CurrencyValue> currencyHoldings = Attribute.getCurrencyValueInstance(getName(), getDescription(), getDate(), UnitType.CURRENCY, null, null);
		for (Map.Entry<Asset, Double> e : holdings.entrySet()) {
			currencyHoldings.put(e.getKey(), new CurrencyValue(reference.getCurrency(), e.getValue() * reference.getValue()));
		}
		return currencyHoldings;
	}

	/**
	 * Reached only without a specific reference value, which weights cannot be valued without.
	 */
	@Override
	protected Map<Asset, Double> computeBaseCurrencyValues(Attribute<CurrencyValue> prices, Currency baseCurrency, CurrencyAttribute exchangeRates) {
		throw noSpecificReferenceValue();
	}

	private IllegalStateException noSpecificReferenceValue() {
		return new IllegalStateException("weight-based portfolio '" + getName() + "' has no specific reference value");
	}
}
