package com.teltavo.datacontroller.util;

import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.CompositeRollForwardHelper;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Replaces composite assets (futures included, through their underlying composite) by their
 * constituents, recursively. A composition is read from the attribute named by the composite on
 * the date, rolled forward by the helper. NUMBER compositions are weights that split the holding;
 * SHARES compositions are share counts per unit, turned into weights share * price / unit price.
 */
public class CompositeAssetExpander {
	private final CompositeRollForwardHelper helper;

	public CompositeAssetExpander(CompositeRollForwardHelper helper) {
		this.helper = helper;
	}

	/**
	 * The holdings with every composite replaced by its constituents, contributions to one asset
	 * added up. A composite that cannot be expanded is put into skipped with the cause and left
	 * out. Missing prices of a SHARES composition throw AssetPriceNotFoundException.
	 */
	public Attribute<Double> getExpandedAttribute(Attribute<Double> holdings, Map<CompositeAsset, RuntimeException> skipped) {
		Attribute<Double> expanded = holdings.makeMetaDataOnlyCopy();
		addExpanded(expanded, holdings, 1.0, holdings.getDate(), skipped);
		return expanded;
	}

	/**
	 * The weights of one unit of value of the composite in non-composite assets, or null after
	 * recording the composite in skipped.
	 */
	public Attribute<Double> getExpandedCompositionAttribute(CompositeAsset composite, LocalDate date, Map<CompositeAsset, RuntimeException> skipped) {
		Attribute<Double> weights;
		try {
			weights = getWeights(composite, date);
		} catch (IllegalStateException e) {
			skipped.put(composite, e);
			return null;
		}
		Attribute<Double> expanded = weights.makeMetaDataOnlyCopy();
		addExpanded(expanded, weights, 1.0, date, skipped);
		return expanded;
	}

	private void addExpanded(Attribute<Double> target, Map<Asset, Double> holdings, double scale, LocalDate date,
			Map<CompositeAsset, RuntimeException> skipped) {
		for (Map.Entry<Asset, Double> e : holdings.entrySet()) {
			if (e.getKey() instanceof CompositeAsset) {
				Attribute<Double> composition = getExpandedCompositionAttribute((CompositeAsset) e.getKey(), date, skipped);
				if (composition != null) {
					AttributeUtils.computeScaledAdditionInPlace(target, composition, scale * e.getValue());
				}
			} else {
				target.merge(e.getKey(), scale * e.getValue(), Double::sum);
			}
		}
	}

	private Attribute<Double> getWeights(CompositeAsset composite, LocalDate date) {
		Attribute<?> composition = helper.getComposition(composite, date);
		if (composition == null) {
			throw new IllegalStateException("no composition attribute '" + composite.getCompositionAttributeName() + "'");
		}
		Attribute<Double> counts = Attribute.cast(composition, Double.class);
		if (composition.getUnitType() != UnitType.SHARES) {
			return counts;
		}
		Attribute<CurrencyValue> prices = helper.getPrices(date);
		if (prices == null) {
			throw new IllegalStateException("no prices to value the shares of '" + composition.getName() + "'");
		}
		Set<Asset> missing = Sets.newHashSet(counts.keySet());
		missing.add(composite);
		missing.removeAll(prices.keySet());
		if (!missing.isEmpty()) {
			throw new AssetPriceNotFoundException(missing, prices);
		}
		CurrencyValue unitPrice = prices.get(composite);
		Attribute<Double> weights = Attribute.getDoubleInstance(composition.getName(), composition.getDescription(), composition.getDate(),
				UnitType.NUMBER);
		for (Map.Entry<Asset, Double> e : counts.entrySet()) {
			CurrencyValue price = prices.get(e.getKey());
			if (!price.getCurrency().equals(unitPrice.getCurrency())) {
				throw new IllegalStateException("prices of '" + composite.getSymbol() + "' and its constituent '" + e.getKey().getSymbol()
						+ "' are in different currencies");
			}
			weights.put(e.getKey(), e.getValue() * price.getValue() / unitPrice.getValue());
		}
		return weights;
	}
}
