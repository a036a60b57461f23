package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of share counts, valued at shares times price.
 */
public class ShareBasedPortfolio extends AbstractPortfolio {
	private final Attribute<Double> holdings;

	public ShareBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(name, description, date, tags);
		holdings = Attribute.getDoubleInstance(name, description, date, UnitType.SHARES);
	}

	/**
	 * Sets the share count of the asset; negative for a short position.
	 */
	public void addAsset(Asset asset, double shares) {
		holdings.put(asset, shares);
	}

	/**
	 * The share counts, with unit SHARES.
	 */
	@Override
	public Attribute<Double> getHoldings() {
		return holdings;
	}
}
