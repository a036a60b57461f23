package com.teltavo.model.currency;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.riskmodel.FactorAttribute;

/**
 * Currency conversions through an exchange-rate attribute, whose rates are the price of one unit
 * of each currency in a pivot currency (rate 1.0). An amount v in currency s is worth
 * v * rate[s] / rate[t] in currency t.
 */
public final class Converter {

	private Converter() {
	}

	/**
	 * value expressed in target. A value already in target is returned unchanged; otherwise a
	 * missing rate throws CurrencyAttributeConstituentNotFoundException.
	 */
	public static CurrencyValue convert(CurrencyValue value, Currency target, CurrencyAttribute rates) {
		if (value.getCurrency().equals(target)) {
			return value;
		}
		return new CurrencyValue(target, value.getValue() * getRate(value.getCurrency(), rates) / getRate(target, rates));
	}

	/**
	 * Each value converted to target; the result keeps the metadata of attribute, with unit NUMBER.
	 */
	public static Attribute<Double> convertToDouble(Attribute<CurrencyValue> attribute, Currency target, CurrencyAttribute rates) {
		Attribute<Double> result = Attribute.getDoubleInstance(attribute.getName(), attribute.getDescription(), attribute.getDate(), UnitType.NUMBER);
		for (Map.Entry<Asset, CurrencyValue> e : attribute.entrySet()) {
			result.put(e.getKey(), convert(e.getValue(), target, rates).getValue());
		}
		return result;
	}

	/**
	 * The symbol of the cash asset of a currency, e.g. CSH_USD__ (the form the cash filters match).
	 */
	public static String getCurrencyAssetID(Currency currency) {
		return "CSH_" + currency.getID() + "__";
	}

	/**
	 * The rates rebased so that newBase has rate 1.0: each rate divided by rate[newBase].
	 */
	public static CurrencyAttribute scaleToCurrency(CurrencyAttribute rates, Currency newBase) {
		double baseRate = getRate(newBase, rates);
		CurrencyAttribute result = new CurrencyAttribute(rates.getName(), null, rates.getDate());
		for (Map.Entry<Currency, Double> e : rates.entrySet()) {
			result.put(e.getKey(), e.getValue() / baseRate);
		}
		return result;
	}

	/**
	 * The return of each factor between two cumulative-return snapshots, (1+end)/(1+start)-1.
	 * Currency factors are then taken relative to the base-currency factor:
	 * (1+r)/(1+r_base)-1. A factor missing from either snapshot is left out.
	 */
	public static FactorAttribute calculateFactorReturnsNew(String name, FactorAttribute cumulativeStart, FactorAttribute cumulativeEnd,
			String baseCurrencyFactorName, Set<String> currencyFactors) {
		Map<String, Double> returns = new HashMap<String, Double>();
		for (Map.Entry<String, Double> e : cumulativeEnd.entrySet()) {
			Double start = cumulativeStart.get(e.getKey());
			if (start != null && e.getValue() != null) {
				returns.put(e.getKey(), (1.0d + e.getValue()) / (1.0d + start) - 1.0d);
			}
		}
		Double baseReturn = returns.get(baseCurrencyFactorName);
		if (baseReturn != null) {
			for (String factor : currencyFactors) {
				Double r = returns.get(factor);
				if (r != null) {
					returns.put(factor, (1.0d + r) / (1.0d + baseReturn) - 1.0d);
				}
			}
		}
		return new FactorAttribute(name, null, null, returns, null);
	}

	private static double getRate(Currency currency, CurrencyAttribute rates) {
		Double rate = rates.get(currency);
		if (rate == null) {
			throw new CurrencyAttributeConstituentNotFoundException(currency, rates);
		}
		return rate;
	}
}
