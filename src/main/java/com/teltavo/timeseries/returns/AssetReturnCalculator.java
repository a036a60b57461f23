package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.EntityRollForward;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Asset returns between two days from the prices of one attribute, each day's prices rolled back
 * up to the roll-forward days. Built by AssetReturnCalculatorFactory.
 */
public final class AssetReturnCalculator {
	private final AssetReturnStrategy strategy;
	private final String pricesName;
	private final IDataController controller;
	private final int numRollForwardDays;

	AssetReturnCalculator(AssetReturnStrategy strategy, String pricesName, IDataController controller, int numRollForwardDays) {
		this.strategy = strategy;
		this.pricesName = pricesName;
		this.controller = controller;
		this.numRollForwardDays = numRollForwardDays;
	}

	/**
	 * The gross return price(to) / price(from) of each asset priced in the same currency on both
	 * days; other assets are left out.
	 */
	public Map<Asset, Double> getReturns(Set<Asset> assets, LocalDate from, LocalDate to) {
		Map<Asset, Double> returns = Maps.newHashMap();
		Attribute<?> pricesFrom = EntityRollForward.getPriceAttribute(controller, pricesName, strategy, null, from, numRollForwardDays)
				.getRollForwardObject();
		Attribute<?> pricesTo = EntityRollForward.getPriceAttribute(controller, pricesName, strategy, null, to, numRollForwardDays)
				.getRollForwardObject();
		if (pricesFrom == null || pricesTo == null) {
			return returns;
		}
		for (Asset asset : assets) {
			CurrencyValue start = (CurrencyValue) pricesFrom.get(asset);
			CurrencyValue end = (CurrencyValue) pricesTo.get(asset);
			if (start != null && end != null && start.getCurrency().equals(end.getCurrency())) {
				returns.put(asset, end.getValue() / start.getValue());
			}
		}
		return returns;
	}
}
