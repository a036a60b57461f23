package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of positions given as amounts in a currency.
 */
public class CurrencyBasedPortfolio extends AbstractPortfolio {
	private final Attribute<CurrencyValue> holdings;

	public CurrencyBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(name, description, date, tags);
		holdings = Attribute.getCurrencyValueInstance(name, description, date, UnitType.CURRENCY, null, null);
	}

	/**
	 * Sets the position in the asset to amount in currency; negative for a short position.
	 */
	public void addAsset(Asset asset, Currency currency, double amount) {
		holdings.put(asset, new CurrencyValue(currency, amount));
	}

	/**
	 * The amounts, with unit CURRENCY.
	 */
	@Override
	public Attribute<CurrencyValue> getHoldings() {
		return holdings;
	}
}
