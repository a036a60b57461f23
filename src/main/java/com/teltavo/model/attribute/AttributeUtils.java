package com.teltavo.model.attribute;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.Maps;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

/**
 * Arithmetic on asset maps. A key missing from one side is skipped by the products and divisions
 * and counts as zero in the scaled additions.
 */
public final class AttributeUtils {

	private AttributeUtils() {
	}

	/**
	 * Sum of a[k]*b[k] over the keys present in both maps and in baseSet (null: no restriction).
	 */
	public static double computeInnerProduct(Map<Asset, Double> a, Map<Asset, Double> b, Set<Asset> baseSet) {
		Map<Asset, Double> small = a.size() <= b.size() ? a : b;
		Map<Asset, Double> other = small == a ? b : a;
		double sum = 0.0d;
		for (Map.Entry<Asset, Double> e : small.entrySet()) {
			Double val = other.get(e.getKey());
			if (val != null && (baseSet == null || baseSet.contains(e.getKey()))) {
				sum += e.getValue() * val;
			}
		}
		return sum;
	}

	/**
	 * a[k]*b[k] for the keys present in both maps.
	 */
	public static <K> Map<K, Double> computePointwiseProduct(Map<K, Double> a, Map<K, Double> b) {
		Map<K, Double> result = Maps.newHashMap();
		for (Map.Entry<K, Double> e : a.entrySet()) {
			Double val = b.get(e.getKey());
			if (val != null) {
				result.put(e.getKey(), e.getValue() * val);
			}
		}
		return result;
	}

	/**
	 * a[k]/b[k] for the keys present in both maps.
	 */
	public static <K> Map<K, Double> computePointwiseDivision(Map<K, Double> a, Map<K, Double> b) {
		return computePointwiseDivision(a, b, false);
	}

	/**
	 * a[k]/b[k], or a[k]/b[k]^2 if squareDenom, for the keys present in both maps.
	 */
	public static <K> Map<K, Double> computePointwiseDivision(Map<K, Double> a, Map<K, Double> b, boolean squareDenom) {
		Map<K, Double> result = Maps.newHashMap();
		for (Map.Entry<K, Double> e : a.entrySet()) {
			Double val = b.get(e.getKey());
			if (val != null) {
				result.put(e.getKey(), e.getValue() / (squareDenom ? val * val : val));
			}
		}
		return result;
	}

	/**
	 * a[k] += c*b[k] for every key k of b.
	 */
	public static <T> void computeScaledAdditionInPlace(Map<T, Double> a, Map<? extends T, Double> b, double c) {
		computeScaledAdditionInPlace(a, b, c, null);
	}

	/**
	 * a[k] += c*b[k] for every key k of b that is in baseSet (null: all keys of b). A key missing
	 * from a counts as zero.
	 */
	public static <T> void computeScaledAdditionInPlace(Map<T, Double> a, Map<? extends T, Double> b, double c, Set<? extends T> baseSet) {
		for (Map.Entry<? extends T, Double> e : b.entrySet()) {
			T key = e.getKey();
			if (baseSet == null || baseSet.contains(key)) {
				Double old = a.get(key);
				a.put(key, (old == null ? 0.0d : old) + c * e.getValue());
			}
		}
	}

	public static double getSumOfElements(Map<?, Double> m) {
		double sum = 0.0d;
		for (Double d : m.values()) {
			sum += d;
		}
		return sum;
	}

	/**
	 * SHARES gives a share-based portfolio; CURRENCY gives a currency-based one with the values as
	 * given; NUMBER gives a currency-based one with the values as amounts in baseCurrency.
	 */
	public static AbstractPortfolio getAttributeAsPortfolio(String name, Attribute<?> attribute, Currency baseCurrency) {
		if (attribute.getUnitType() == UnitType.SHARES) {
			ShareBasedPortfolio folio = new ShareBasedPortfolio(name, attribute.getDescription(), attribute.getDate(), null);
			for (Map.Entry<Asset, Double> e : Attribute.cast(attribute, Double.class).entrySet()) {
				folio.addAsset(e.getKey(), e.getValue());
			}
			return folio;
		}
		CurrencyBasedPortfolio folio = new CurrencyBasedPortfolio(name, attribute.getDescription(), attribute.getDate(), null);
		if (attribute.getUnitType() == UnitType.CURRENCY) {
			for (Map.Entry<Asset, CurrencyValue> e : Attribute.cast(attribute, CurrencyValue.class).entrySet()) {
				folio.addAsset(e.getKey(), e.getValue().getCurrency(), e.getValue().getValue());
			}
		} else {
			for (Map.Entry<Asset, Double> e : Attribute.cast(attribute, Double.class).entrySet()) {
				folio.addAsset(e.getKey(), baseCurrency, e.getValue());
			}
		}
		return folio;
	}
}
