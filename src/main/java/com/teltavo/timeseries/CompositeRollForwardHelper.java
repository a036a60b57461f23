/*
 * Looks up a composite's composition and the named prices on a date through EntityRollForward,
 * falling back to the latest earlier day within numRollForwardDays that has data. The controller,
 * prices name, window and return strategy are set once and shared by both lookups.
 */
package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import org.joda.time.LocalDate;

/**
 * Roll-forward lookups of composite compositions and prices, for CompositeAssetExpander.
 */
public class CompositeRollForwardHelper {
	private final IDataController controller;
	private final String pricesName;
	private final int numRollForwardDays;
	private final AssetReturnStrategy strategy;

	public CompositeRollForwardHelper(IDataController controller, String pricesName, int numRollForwardDays, AssetReturnStrategy strategy) {
		this.controller = controller;
		this.pricesName = pricesName;
		this.numRollForwardDays = numRollForwardDays;
		this.strategy = strategy;
	}

	/**
	 * The attribute named by the composite's composition attribute name, or null.
	 */
	public Attribute<?> getComposition(CompositeAsset composite, LocalDate date) {
		// No restricted asset set is passed, so the whole attribute is loaded; with
		// numRollForwardDays 3, a lookup for the 10th tries the 10th down to the 7th.
		return EntityRollForward.getAttribute(controller, composite.getCompositionAttributeName(), null, date, numRollForwardDays)
				.getRollForwardObject();
	}

	/**
	 * The prices, or null.
	 */
	public Attribute<CurrencyValue> getPrices(LocalDate date) {
		// The found attribute is cast so its values are read as CurrencyValue prices.
		return Attribute.cast(EntityRollForward.getPriceAttribute(controller, pricesName, strategy, null, date, numRollForwardDays)
				.getRollForwardObject(), CurrencyValue.class);
	}
}
