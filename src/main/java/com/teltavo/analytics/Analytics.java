/*
 * Static helpers for portfolio analytics. Most of them treat a Map from key to Double as a sparse
 * vector in which an absent key counts as zero: arithmetic (inner products, sums, differences,
 * scaling), holding summaries (long, short, net and cash value, name counts, leverage, turnover,
 * active share), return annualization, risk blending and eigenvalue estimates. Currency-aware
 * overloads first turn an Attribute into base-currency amounts through the private
 * computeBaseCurrencyHoldings methods, then hand the resulting map to the matching map-based
 * overload. Assets without a price are gathered during conversion and then either thrown as one
 * AssetPriceNotFoundException or logged and left out, depending on the isSkipMissingPriceAsset
 * flag. The only shared state is the logger used for those warnings.
 */
package com.teltavo.analytics;

import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioUtils;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyAttributeConstituentNotFoundException;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public final class Analytics {
	/**
	 * Same value as the default tolerance that computePseudoInverse(RealMatrix) passes on.
	 */
	public static final double TOLERANCE = 1.0E-9;
	private static final double TRUNCATE_CUT_OFF = 25.0;
	/**
	 * Used only to warn about assets dropped for a missing price when the caller asked to skip
	 * them.
	 */
	private static Logger logger = Logger.getLogger(Analytics.class);

	/**
	 * Never instantiated; every member is static.
	 */
	private Analytics() {
	}

	/**
	 * Walks the smaller map and looks each key up in the larger one, so the cost follows the
	 * smaller size. A key missing from either map, or mapped to null in the larger one, adds
	 * nothing. Example: a={x:2,y:3} and b={y:4,z:5} give 3*4=12.
	 */
	public static <T> double computeInnerProduct(Map<? extends T, Double> a, Map<? extends T, Double> b) {
		double ipd = 0.0d;
		Map<? extends T, Double> attr1 = a;
		Map<? extends T, Double> attr2 = b;
		// Swapping the two maps does not change the result, because the product is symmetric.
		if (a.size() > b.size()) {
			attr1 = b;
			attr2 = a;
		}
		for (Map.Entry<? extends T, Double> entry : attr1.entrySet()) {
			Double val = attr2.get(entry.getKey());
			if (val != null) {
				ipd += entry.getValue() * val;
			}
		}
		return ipd;
	}

	public static double computeInnerProduct(Map<Asset, Double> a, Map<Asset, Double> b, Set<Asset> baseSet) {
		return AttributeUtils.computeInnerProduct(a, b, baseSet);
	}

	public static Map<Asset, Double> computePointwiseProduct(Map<Asset, Double> a, Map<Asset, Double> b) {
		return AttributeUtils.computePointwiseProduct(a, b);
	}

	public static Map<Asset, Double> computePointwiseDivision(Map<Asset, Double> a, Map<Asset, Double> b) {
		return AttributeUtils.computePointwiseDivision(a, b);
	}

	public static Map<Asset, Double> computePointwiseDivision(Map<Asset, Double> a, Map<Asset, Double> b, boolean squareDenom) {
		return AttributeUtils.computePointwiseDivision(a, b, squareDenom);
	}

	/**
	 * Takes the union of keys. A key present only in b yields -b, and a key present only in a is
	 * copied as is. Example: a={x:5} and b={x:2,y:1} give {x:3,y:-1}. A new map is returned and
	 * neither input is changed.
	 */
	public static <T> Map<T, Double> computeSubtraction(Map<T, Double> a, Map<T, Double> b) {
		Map<T, Double> sub = Maps.newHashMap();
		Set<T> all = Sets.newHashSet();
		all.addAll(a.keySet());
		all.addAll(b.keySet());
		for (T t : all) {
			if (a.get(t) == null) {
				sub.put(t, Double.valueOf(-b.get(t).doubleValue()));
			} else if (b.get(t) == null) {
				sub.put(t, a.get(t));
			} else {
				sub.put(t, Double.valueOf(a.get(t).doubleValue() - b.get(t).doubleValue()));
			}
		}
		return sub;
	}

	/**
	 * Adds only strictly positive values of assets that are not CashAsset. Example: {s1:100,
	 * s2:-40, cash:50} gives 100.
	 */
	public static double computeLongValue(Map<Asset, Double> a) {
		double value = 0.0d;
		for (Map.Entry<Asset, Double> entry : a.entrySet()) {
			Asset asset = entry.getKey();
			Double val = entry.getValue();
			if ((val.doubleValue() > 0.0d) && (!(asset instanceof CashAsset))) {
				value += val;
			}
		}
		return value;
	}

	/**
	 * Passes false for the skip flag, so any asset without a price throws
	 * AssetPriceNotFoundException.
	 */
	public static double computeLongValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		return computeLongValue(portfolio, prices, exchangeRates, baseCurrency, false);
	}

	/**
	 * Converts shares or base amounts to base-currency values first, then applies the map-based
	 * long filter to the result.
	 */
	public static double computeLongValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		return computeLongValue(computeBaseCurrencyHoldings(portfolio, prices, exchangeRates, baseCurrency, isSkipMissingPriceAsset));
	}

	/**
	 * For holdings already stored as currency values. The CURRENCY unit precondition is checked
	 * inside computeBaseCurrencyHoldings.
	 */
	public static double computeLongValue(Attribute<CurrencyValue> portfolio, CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeLongValue(computeBaseCurrencyHoldings(portfolio, exchangeRates, baseCurrency));
	}

	/**
	 * Adds strictly negative values of assets that are not CashAsset and flips the sign, so the
	 * result is zero or positive. Example: {s1:-30, s2:-20, cash:-10, s3:5} gives 50.
	 */
	public static double computeShortValue(Map<Asset, Double> a) {
		double value = 0.0d;
		for (Map.Entry<Asset, Double> entry : a.entrySet()) {
			Asset asset = entry.getKey();
			Double val = entry.getValue();
			if ((val.doubleValue() < 0.0d) && (!(asset instanceof CashAsset))) {
				value += val;
			}
		}
		return -1.0d * value;
	}

	public static double computeShortValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		return computeShortValue(portfolio, prices, exchangeRates, baseCurrency, false);
	}

	public static double computeShortValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		return computeShortValue(computeBaseCurrencyHoldings(portfolio, prices, exchangeRates, baseCurrency, isSkipMissingPriceAsset));
	}

	public static double computeShortValue(Attribute<CurrencyValue> portfolio, CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeShortValue(computeBaseCurrencyHoldings(portfolio, exchangeRates, baseCurrency));
	}

	/**
	 * Passes every value to AttributeUtils.getSumOfElements. Unlike the long and short value, no
	 * CashAsset filter is applied here.
	 */
	public static double computeNetValue(Map<Asset, Double> a) {
		return getSumOfElements(a);
	}

	public static double computeNetValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		return computeNetValue(portfolio, prices, exchangeRates, baseCurrency, false);
	}

	public static double computeNetValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		return computeNetValue(computeBaseCurrencyHoldings(portfolio, prices, exchangeRates, baseCurrency, isSkipMissingPriceAsset));
	}

	public static double computeNetValue(Attribute<CurrencyValue> portfolio, CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeNetValue(computeBaseCurrencyHoldings(portfolio, exchangeRates, baseCurrency));
	}

	/**
	 * Adds CashAsset values of either sign and ignores all other assets.
	 */
	public static double computeCashValue(Map<Asset, Double> a) {
		double value = 0.0d;
		for (Map.Entry<Asset, Double> e : a.entrySet()) {
			if ((e.getKey() instanceof CashAsset)) {
				value += e.getValue().doubleValue();
			}
		}
		return value;
	}

	public static double computeCashValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		return computeCashValue(portfolio, prices, exchangeRates, baseCurrency, false);
	}

	public static double computeCashValue(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		return computeCashValue(computeBaseCurrencyHoldings(portfolio, prices, exchangeRates, baseCurrency, isSkipMissingPriceAsset));
	}

	public static double computeCashValue(Attribute<CurrencyValue> portfolio, CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeCashValue(computeBaseCurrencyHoldings(portfolio, exchangeRates, baseCurrency));
	}

	/**
	 * Gross exposure over net exposure minus one, times 100. Unlike the long and short value, cash
	 * is not filtered out here. Example: {a:150, b:-50} gives long 150, short -50, net 100, so
	 * (200/100 - 1)*100 = 100. Zero values fall into the short branch but add nothing.
	 */
	public static double computeLeverage(Map<Asset, Double> a) {
		double longValue = 0.0d;
		double shortValue = 0.0d;
		double netValue = 0.0d;
		for (Double val : a.values()) {
			netValue += val.doubleValue();
			if (val.doubleValue() > 0.0d) {
				longValue += val.doubleValue();
			} else {
				shortValue += val.doubleValue();
			}
		}
		return 100.0d * ((((longValue + (-1.0d * shortValue)) / netValue) - 1.0d));
	}

	/**
	 * Counts assets that are not CashAsset and hold a strictly positive value. Zero positions are
	 * not counted.
	 */
	public static int computeLongNames(Map<Asset, Double> a) {
		int count = 0;
		for (Map.Entry<Asset, Double> entry : a.entrySet()) {
			Asset asset = entry.getKey();
			Double val = entry.getValue();
			if ((val.doubleValue() > 0.0d) && (!(asset instanceof CashAsset))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every key, including cash and zero positions. A null map fails with the checkNotNull
	 * message.
	 */
	public static int computeNameCount(Map<Asset, ?> assets) {
		Preconditions.checkNotNull(assets, "computeNameCount's assets cannot be null.");
		return assets.size();
	}

	/**
	 * Counts assets that are not CashAsset and hold a strictly negative value.
	 */
	public static int computeShortNames(Map<Asset, Double> a) {
		int count = 0;
		for (Map.Entry<Asset, Double> entry : a.entrySet()) {
			Asset asset = entry.getKey();
			Double val = entry.getValue();
			if ((val.doubleValue() < 0.0d) && (!(asset instanceof CashAsset))) {
				count++;
			}
		}
		return count;
	}

	public static Set<Asset> getCommonAssets(Map<Asset, Double> portfolio, Map<Asset, Double> benchmark) {
		// Copies the portfolio's keys before retainAll, so neither input map is changed.
		Set<Asset> assets = Sets.newHashSet(portfolio.keySet());
		assets.retainAll(benchmark.keySet());
		return assets;
	}

	public static int computeNumberOfCommonAssets(Map<Asset, Double> portfolio, Map<Asset, Double> benchmark) {
		return getCommonAssets(portfolio, benchmark).size();
	}

	/**
	 * Adds the portfolio's holdings over the assets it shares with the benchmark and divides by
	 * refSize. Example: portfolio {a:30,b:70}, benchmark {a:1,c:1} and refSize 100 give 0.3.
	 */
	public static double computeCommonAssetsWeight(Map<Asset, Double> portfolioHoldings, Map<Asset, Double> benchmark, double refSize) {
		double commonAssetValue = 0.0d;
		for (Asset asset : getCommonAssets(portfolioHoldings, benchmark)) {
			commonAssetValue += portfolioHoldings.get(asset).doubleValue();
		}
		return commonAssetValue / refSize;
	}

	/**
	 * Half the sum of absolute active holdings, relative to refSize. Example: {a:0.1,b:-0.1} with
	 * refSize 1 gives 0.1.
	 */
	public static double computeActiveShare(Map<Asset, Double> activeHoldings, double refSize) {
		double total = 0.0d;
		for (Map.Entry<Asset, Double> entry : activeHoldings.entrySet()) {
			total += Math.abs(entry.getValue().doubleValue());
		}
		return 0.5d * total / refSize;
	}

	/**
	 * Path for CURRENCY holdings. The unit type is checked before Converter turns each value into
	 * a base-currency double.
	 */
	private static Attribute<Double> computeBaseCurrencyHoldings(Attribute<CurrencyValue> portfolio, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		Preconditions.checkArgument(portfolio.getUnitType().equals(UnitType.CURRENCY), "portfolio unit must be " + UnitType.CURRENCY.toString());
		return Converter.convertToDouble(portfolio, baseCurrency, exchangeRates);
	}

	/**
	 * Path for NUMBER or SHARES holdings. The result is always tagged NUMBER and carries the
	 * source name, description and date.
	 */
	private static Attribute<Double> computeBaseCurrencyHoldings(Attribute<Double> portfolio, Attribute<CurrencyValue> prices,
			CurrencyAttribute exchangeRates, Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		Attribute<Double> portfolioHoldings = Attribute.getDoubleInstance(portfolio.getName(), portfolio.getDescription(), portfolio.getDate(),
				UnitType.NUMBER);

		// Assets without a price are gathered here instead of failing at once, so one report lists
		// all of them.
		Set<Asset> noPriceAssets = new HashSet<Asset>();
		// NUMBER values are taken as base-currency amounts already. A price only has to exist; it
		// is not used, and the value is copied unchanged.
		if (portfolio.getUnitType().equals(UnitType.NUMBER)) {
			for (Map.Entry<Asset, Double> e : portfolio.entrySet()) {
				Asset asset = e.getKey();
				Double value = e.getValue();
				if (prices.containsAsset(asset)) {
					portfolioHoldings.put(asset, value);
				} else {
					noPriceAssets.add(asset);
				}
			}
		} else if (portfolio.getUnitType().equals(UnitType.SHARES)) {
			for (Map.Entry<Asset, Double> e : portfolio.entrySet()) {
				Asset asset = e.getKey();
				Double value = e.getValue();
				double price = 0.0d;
				if (prices.containsAsset(asset)) {
					try {
						price = Converter.convert(prices.get(asset), baseCurrency, exchangeRates).getValue();
						portfolioHoldings.put(asset, value * price);
					} catch (CurrencyAttributeConstituentNotFoundException ce) {
						throw new CurrencyConversionException(ce, asset, prices);
					}
				} else {
					noPriceAssets.add(asset);
				}
			}
		} else {
			throw new IllegalStateException("Unit type " + portfolio.getUnitType() + " not supported ");
		}

		// Missing prices are handled after the loop. With skipping on, those assets are simply
		// absent from the result and one warning lists them.
		if (!noPriceAssets.isEmpty()) {
			final AssetPriceNotFoundException assetNotFoundException = new AssetPriceNotFoundException(noPriceAssets, prices);
			if (!isSkipMissingPriceAsset) {
				throw assetNotFoundException;
			} else {
				logger.warn(String.format("Skipped assets [%s] for missing price", assetNotFoundException.getMissingAssetSymbols()));
			}
		}

		return portfolioHoldings;
	}

	/**
	 * Works only over baseSet. Keys in attr outside baseSet are dropped, and baseSet keys missing
	 * from attr count as 0. Example: attr={a:0.05}, d=0.01 and baseSet {a,b} give {a:0.04,
	 * b:-0.01}.
	 */
	public static Map<Asset, Double> computeSubtraction(Map<Asset, Double> attr, double d, Set<Asset> baseSet) {
		Map<Asset, Double> sub = Maps.newHashMap();
		for (Asset asset : baseSet) {
			Double d1 = attr.get(asset);
			double d2 = d1 == null ? 0.0d : d1.doubleValue();
			sub.put(asset, Double.valueOf(d2 - d));
		}
		return sub;
	}

	/**
	 * Union of keys. A key present on only one side is copied from that side unchanged.
	 */
	public static <T> Map<T, Double> computeAddition(Map<T, Double> a, Map<T, Double> b) {
		Map<T, Double> add = Maps.newHashMap();
		Set<T> all = Sets.newHashSet();
		all.addAll(a.keySet());
		all.addAll(b.keySet());
		for (T t : all) {
			if (a.get(t) == null) {
				add.put(t, b.get(t));
			} else if (b.get(t) == null) {
				add.put(t, a.get(t));
			} else {
				add.put(t, Double.valueOf(a.get(t).doubleValue() + b.get(t).doubleValue()));
			}
		}
		return add;
	}

	/**
	 * Delegates to AttributeUtils and changes map a itself rather than returning a new map.
	 */
	public static <T> void computeScaledAdditionInPlace(Map<T, Double> a, Map<? extends T, Double> b, double c, Set<? extends T> baseSet) {
		AttributeUtils.computeScaledAdditionInPlace(a, b, c, baseSet);
	}

	/**
	 * Builds a + c*b over the union of keys. A key only in a is copied unscaled, and a key only in
	 * b is scaled. Example: a={1:2}, b={1:3,2:4} and c=0.5 give {1:3.5, 2:2}.
	 */
	public static Map<Integer, Double> addScaledMap(Map<Integer, Double> a, Map<Integer, Double> b, double c) {
		Map<Integer, Double> newMap = Maps.newHashMap();
		Set<Integer> all = Sets.newHashSet();
		all.addAll(a.keySet());
		all.addAll(b.keySet());
		for (Integer level : all) {
			if (a.get(level) == null) {
				newMap.put(level, Double.valueOf(b.get(level).doubleValue() * c));
			} else if (b.get(level) == null) {
				newMap.put(level, a.get(level));
			} else {
				newMap.put(level, Double.valueOf(a.get(level).doubleValue() + b.get(level).doubleValue() * c));
			}
		}
		return newMap;
	}

	public static double getSumOfElements(Map<?, Double> attr) {
		return AttributeUtils.getSumOfElements(attr);
	}

	/**
	 * Plain sum of the vector entries; a vector of dimension zero gives 0.
	 */
	public static double getSumOfElements(RealVector rVec) {
		double d = 0.0d;
		for (int i = 0; i < rVec.getDimension(); i++) {
			d += rVec.getEntry(i);
		}
		return d;
	}

	/**
	 * Returns a new map with each value multiplied by d; the input is left unchanged.
	 */
	public static <T> Map<T, Double> scale(Map<T, Double> a, double d) {
		Map<T, Double> scaled = Maps.newHashMap();
		for (Map.Entry<T, Double> entry : a.entrySet()) {
			scaled.put(entry.getKey(), Double.valueOf(entry.getValue().doubleValue() * d));
		}
		return scaled;
	}

	/**
	 * Applies Math.pow to each value, so for instance a negative value with power 0.5 becomes NaN
	 * under Math.pow's rules.
	 */
	public static <T> Map<T, Double> raiseToPower(Map<T, Double> a, double power) {
		Map<T, Double> raised = Maps.newHashMap();
		for (Map.Entry<T, Double> entry : a.entrySet()) {
			raised.put(entry.getKey(), Double.valueOf(Math.pow(entry.getValue().doubleValue(), power)));
		}
		return raised;
	}

	/**
	 * Treats each map in b as one row and returns the inner product of that row with w. The vector
	 * has one entry per row, in list order.
	 */
	public static <T> RealVector mMult(List<? extends Map<? extends T, Double>> b, Map<? extends T, Double> w) {
		double[] d = new double[b.size()];
		for (int i = 0; i < b.size(); i++) {
			Map<? extends T, Double> f = b.get(i);
			d[i] = computeInnerProduct(w, f);
		}
		return new ArrayRealVector(d);
	}

	/**
	 * Builds the sum over i of f(i) times row i, accumulated in place into bf, which starts empty,
	 * with baseSet passed on to computeScaledAdditionInPlace. f must have at least b.size()
	 * entries.
	 */
	public static <T> Map<T, Double> mMult(List<? extends Map<? extends T, Double>> b, RealVector f, Set<? extends T> baseSet) {
		Map<T, Double> bf = Maps.newHashMap();
		for (int i = 0; i < b.size(); i++) {
			Map<? extends T, Double> attr = b.get(i);
			computeScaledAdditionInPlace(bf, attr, f.getEntry(i), baseSet);
		}
		return bf;
	}

	/**
	 * Element-wise product, so entry i is holding i times return i.
	 */
	public static RealVector computeFactorContributions(RealVector fHoldings, RealVector fReturns) {
		return fHoldings.ebeMultiply(fReturns);
	}

	/**
	 * Gives forward return minus factor return minus the risk-free rate, over the union of assets.
	 * An asset found only among factor returns gets a negative value. Example: forward 0.05,
	 * factor 0.03 and rate 0.01 give 0.01.
	 */
	public static Map<Asset, Double> computeAssetSpecificReturns(Map<Asset, Double> factorReturns, Map<Asset, Double> forwardReturns, double riskFreeRate) {
		Map<Asset, Double> attr = computeSubtraction(forwardReturns, factorReturns);
		attr = computeSubtraction(attr, riskFreeRate, attr.keySet());
		return attr;
	}

	public static double computeActiveCarinoFactor(double portfolioReturn, double benchmarkReturn) {
		return CarinoLogLinker.computeActiveCarinoFactor(portfolioReturn, benchmarkReturn);
	}

	public static double computeCarinoFactor(double returns) {
		return CarinoLogLinker.computeCarinoFactor(returns);
	}

	/**
	 * Divides by the square root of the period in years. Example: risk 0.1 over 0.25 years gives
	 * 0.1/0.5 = 0.2.
	 */
	public static double computeAnnualizedRisk(double risk, double periodLengthInYears) {
		return risk / StrictMath.sqrt(periodLengthInYears);
	}

	/**
	 * Compounds to a one-year rate as (1+r)^(1/T) - 1. Example: r=0.21 over 2 years gives 0.1. A
	 * zero-length window, as judged by the TOL12 comparator, is rejected before the power is
	 * taken.
	 */
	public static double computeAnnualizedReturn(double r, double periodLengthInYears) {
		if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(periodLengthInYears, 0.0d) == 0) {
			throw new IllegalArgumentException("Analytics Error: Time window for annualization is zero!");
		}
		return StrictMath.pow(1.0d + r, 1.0d / periodLengthInYears) - 1.0d;
	}

	/**
	 * Returns the ratio of the annualized return to the raw return. Example: r=0.21 and T=2 give
	 * 0.1/0.21, about 0.476. An r of exactly 0 returns 0 without dividing, and a NaN ratio throws.
	 */
	public static double computeAnnualizationFactor(double r, double timeFrameInYears) {
		double d = StrictMath.pow(1.0d + r, 1.0d / timeFrameInYears) - 1.0d;
		if (r != 0.0d) {
			double f = d / r;
			if (Double.isNaN(f)) {
				throw new IllegalArgumentException("Analytics Error: Zero returns. Cannot annualize returns!");
			}
			return f;
		}
		return 0.0d;
	}

	/**
	 * Ratio of the difference between the compounded growth factors to the difference in raw
	 * returns. Example: managedR 0.21, benchmarkR 0 and T=2 give (1.1-1)/0.21, about 0.476.
	 * Returns equal under the TOL12 comparator return 1, which keeps the division from running on
	 * a zero denominator.
	 */
	public static double computeActiveAnnualizationFactor(double managedR, double benchmarkR, double timeFrameInYears) {
		if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(managedR, benchmarkR) == 0) {
			return 1.0d;
		}
		double d1 = StrictMath.pow(1.0d + managedR, 1.0d / timeFrameInYears);
		double d2 = StrictMath.pow(1.0d + benchmarkR, 1.0d / timeFrameInYears);
		return (d1 - d2) / (managedR - benchmarkR);
	}

	/**
	 * Standard normal CDF. Inputs beyond plus or minus 25 give exactly 1 or 0 without building a
	 * distribution. An IllegalArgumentException from the library is printed and turned into NaN.
	 */
	public static double computeCumNormProbability(double x) {
		if (x > 25.0d) {
			return 1.0d;
		}
		if (x < -25.0d) {
			return 0.0d;
		}

		NormalDistribution normD = new NormalDistribution();
		double d = 0.0d;
		try {
			d = normD.cumulativeProbability(x);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			d = Double.NaN;
		}
		return d;
	}

	/**
	 * Turns a period count into years. A count of 1 or less gives a span of 0, so the realized
	 * volatility gets no weight. Example: 24 periods at 12 per year give 2 years.
	 */
	public static double computeBayesianRisk(double predictedVol, double realizedVol, double halfLife, double periodCount, double periodsPerYear) {
		double timeSpan = periodCount > 1.0d ? periodCount / periodsPerYear : 0.0d;
		return computeBayesianRisk(predictedVol, realizedVol, halfLife, timeSpan);
	}

	/**
	 * Weighted mean of the predicted volatility (weight halfLife) and the realized volatility
	 * (weight timeSpanInYears). A volatility equal to zero is left out of both the numerator and
	 * the denominator. Example: 0.2 with halfLife 1 and 0.1 over 2 years give 0.4/3, about 0.133.
	 * If both are left out, the result is 0.
	 */
	public static double computeBayesianRisk(double predictedVol, double realizedVol, double halfLife, double timeSpanInYears) {
		double numer = 0.0d;
		double denom = 0.0d;
		if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(predictedVol, 0.0d) != 0) {
			numer += predictedVol * halfLife;
			denom += halfLife;
		}
		if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(realizedVol, 0.0d) != 0) {
			numer += realizedVol * timeSpanInYears;
			denom += timeSpanInYears;
		}
		if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(denom, 0.0d) == 0) {
			return 0.0d;
		}
		return numer / denom;
	}

	public static void removeCashAssets(AbstractPortfolio periodHoldings) {
		// Copying the asset set first lets removeAsset change the portfolio while the loop is
		// still running.
		for (Asset a : new HashSet<Asset>(periodHoldings.getAssets())) {
			if ((a instanceof CashAsset)) {
				periodHoldings.removeAsset(a);
			}
		}
	}

	public static <T> void removeCashAssets(Map<Asset, T> periodHoldings) {
		// Iterates over a copy of the key set so that remove on the map does not disturb the loop.
		for (Asset a : new HashSet<Asset>(periodHoldings.keySet())) {
			if ((a instanceof CashAsset)) {
				periodHoldings.remove(a);
			}
		}
	}

	/**
	 * Removes strictly negative positions that are not cash; the rule is in
	 * removeSpecifiedPositions.
	 */
	public static void removeShortPositions(AbstractPortfolio periodHoldings) {
		removeSpecifiedPositions(periodHoldings, Compare.LT);
	}

	public static void removeLongPositions(AbstractPortfolio periodHoldings) {
		removeSpecifiedPositions(periodHoldings, Compare.GT);
	}

	/**
	 * Gathers the matches first and removes them after the loop, so the holdings are not changed
	 * while they are being iterated. Values are tested only when their class is exactly
	 * CurrencyValue or Double; any other value class is never removed. Matching cash assets are
	 * kept.
	 */
	private static void removeSpecifiedPositions(AbstractPortfolio periodHoldings, Compare op) {
		Set<Asset> toRemove = Sets.newHashSet();
		for (Map.Entry<Asset, ?> e : periodHoldings.getHoldings().entrySet()) {
			if (e.getValue().getClass().equals(CurrencyValue.class)) {
				CurrencyValue cv = (CurrencyValue) e.getValue();
				if (op.apply(cv.getValue(), 0.0d)) {
					toRemove.add(e.getKey());
				}
			}
			if (e.getValue().getClass().equals(Double.class)) {
				Double d = (Double) e.getValue();
				if (op.apply(d.doubleValue(), 0.0d)) {
					toRemove.add(e.getKey());
				}
			}
		}
		for (Asset a : toRemove) {
			if (!(a instanceof CashAsset))
				periodHoldings.removeAsset(a);
		}
	}

	/**
	 * Strict comparisons, so a zero position matches neither GT nor LT and is kept by every
	 * removal helper.
	 */
	public static enum Compare {
		GT(">") {
			public boolean apply(double x1, double x2) {
				return x1 > x2;
			}
		}, LT("<") {
			public boolean apply(double x1, double x2) {
				return x1 < x2;
			}
		};

		/**
		 * Symbol returned by toString.
		 */
		private final String text;

		private Compare(String text) {
			this.text = text;
		}

		public abstract boolean apply(double paramDouble1, double paramDouble2);

		public String toString() {
			return this.text;
		}
	}

	/**
	 * Copies the map and removes matching entries from the copy, so the input is unchanged. Unlike
	 * the portfolio variant, cash is not exempt here.
	 */
	public static Map<Asset, Double> removeSpecificPositions(Map<Asset, Double> periodHoldings, Compare op) {
		Map<Asset, Double> attr = new HashMap<Asset, Double>(periodHoldings);
		for (Map.Entry<Asset, Double> e : periodHoldings.entrySet()) {
			double h = e.getValue().doubleValue();
			if (op.apply(h, 0.0d)) {
				attr.remove(e.getKey());
			}
		}
		return attr;
	}

	public static Map<Asset, Double> removeLongPositions(Map<Asset, Double> periodHoldings) {
		return removeSpecificPositions(periodHoldings, Compare.GT);
	}

	public static Map<Asset, Double> removeShortPositions(Map<Asset, Double> periodHoldings) {
		return removeSpecificPositions(periodHoldings, Compare.LT);
	}

	/**
	 * The TreeSet removes duplicates by the natural ordering of Asset, so an asset held by both
	 * sides is counted once.
	 */
	public static int computeActiveNoOfAssets(AbstractPortfolio periodHoldings, Attribute<?> periodBenchmarkGroup) {
		Set<Asset> union = new TreeSet<Asset>();
		union.addAll(periodHoldings.getAssets());
		union.addAll(periodBenchmarkGroup.getAssets());
		return union.size();
	}

	/**
	 * Sum of holding times return over the assets present in both maps.
	 */
	public static double computeReturns(Map<Asset, Double> holdings, Map<Asset, Double> returns) {
		return computeInnerProduct(holdings, returns);
	}

	/**
	 * Negative holdings are dropped first; zero holdings stay but add nothing.
	 */
	public static double computeLongReturns(Map<Asset, Double> holdings, Map<Asset, Double> returns) {
		return computeInnerProduct(removeShortPositions(holdings), returns);
	}

	public static double computeShortReturns(Map<Asset, Double> holdings, Map<Asset, Double> returns) {
		return computeInnerProduct(removeLongPositions(holdings), returns);
	}

	/**
	 * Scales the benchmark to referenceSize, subtracts it from the holdings, and multiplies the
	 * resulting active holdings by the returns.
	 */
	public static double computeActiveReturn(Map<Asset, Double> holdings, Map<Asset, Double> benchmark, Map<Asset, Double> returns, double referenceSize) {
		return computeReturns(computeSubtraction(holdings, scaleToReferenceValue(benchmark, referenceSize)), returns);
	}

	/**
	 * Rescales so that the values add up to refSize. Example: {a:2,b:3} with refSize 1 gives
	 * {a:0.4,b:0.6}. A zero refSize, an empty map or a zero sum fails with
	 * IllegalArgumentException before any division.
	 */
	public static <T> Map<T, Double> scaleToReferenceValue(Map<T, Double> attr, double refSize) {
		Preconditions.checkArgument(FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(refSize, 0.0d) != 0,
				"Cannot scale to zero reference size");
		Preconditions.checkArgument(!attr.isEmpty(), "Holdings does not have any assets");

		double bsum = getSumOfElements(attr);
		Preconditions.checkArgument(FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(bsum, 0.0d) != 0,
				"Long/Short Holdings weights sum to zero, cannot scale to reference size.");

		return scale(attr, refSize / bsum);
	}

	/**
	 * Dot product, i.e. the total return explained by the factors.
	 */
	public static double computeFactorReturns(RealVector factorReturns, RealVector factorHoldings) {
		return factorHoldings.dotProduct(factorReturns);
	}

	public static RealVector computeAllFactorReturns(RealVector factorHoldings, RealVector factorReturns) {
		return factorReturns.ebeMultiply(factorHoldings);
	}

	public static RealMatrix computePseudoInverse(RealMatrix m, double tol) {
		return FactorRiskModelUtils.computePseudoInverse(m, tol);
	}

	/**
	 * Passes 1.0E-9 as the tolerance.
	 */
	public static RealMatrix computePseudoInverse(RealMatrix matrix) {
		return computePseudoInverse(matrix, 1.0E-9d);
	}

	/**
	 * Euclidean length: the square root of the sum of squared values.
	 */
	public static double compute2Norm(Map<Asset, Double> attr) {
		double norm = 0;
		for (Double d : attr.values()) {
			norm += d * d;
		}
		return StrictMath.sqrt(norm);
	}

	/**
	 * Sum of absolute values.
	 */
	public static double computeAbsoluteSum(Map<Asset, Double> attr) {
		double norm = 0;
		for (Double d : attr.values()) {
			norm += StrictMath.abs(d.doubleValue());
		}
		return norm;
	}

	public static Map<Asset, Double> computeActiveHoldings(Map<Asset, Double> portfolio, Map<Asset, Double> benchmark, double referenceSize) {
		return computeSubtraction(portfolio, scaleToReferenceValue(benchmark, referenceSize));
	}

	/**
	 * Sum of absolute changes, so an asset that is bought or sold out in full counts with its
	 * whole weight. Example: from {a:0.5,b:0.5} to {a:0.3,c:0.7} gives changes
	 * {a:-0.2,b:-0.5,c:0.7}, so 1.4.
	 */
	public static double computeTurnover(Map<Asset, Double> from, Map<Asset, Double> to) {
		return computeAbsoluteSum(computeSubtraction(to, from));
	}

	/**
	 * Adds only positive changes of assets that are not cash; for the example above this is 0.7.
	 */
	public static double computeTurnoverBuy(Map<Asset, Double> from, Map<Asset, Double> to) {
		return computeLongValue(computeSubtraction(to, from));
	}

	/**
	 * Adds only negative changes of assets that are not cash, returned as a positive number; for
	 * the example above this is 0.7.
	 */
	public static double computeTurnoverSell(Map<Asset, Double> from, Map<Asset, Double> to) {
		return computeShortValue(computeSubtraction(to, from));
	}

	/**
	 * Pearson correlation from running sums: (n*Sxy - Sx*Sy) / (sqrt(n*Sxx - Sx^2) * sqrt(n*Syy -
	 * Sy^2)). The value of size stands for n. Keys absent from a map add zero to that map's sums,
	 * and the cross term covers only shared keys.
	 */
	public static double computeSampleCorrelation(Map<Asset, Double> x, Map<Asset, Double> y, int size) {
		double sumx = getSumOfElements(x);
		double sumy = getSumOfElements(y);
		double normX = compute2Norm(x);
		double normY = compute2Norm(y);
		return (size * computeInnerProduct(x, y) - sumx * sumy)
				/ (StrictMath.sqrt(size * normX * normX - sumx * sumx) * StrictMath.sqrt(size * normY * normY - sumy * sumy));
	}

	/**
	 * Passes false for the skip flag, so a missing price throws.
	 */
	public static Attribute<Double> computeBaseCurrencyAttribute(Attribute<?> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency) {
		return computeBaseCurrencyAttribute(portfolio, prices, exchangeRates, baseCurrency, false);
	}

	/**
	 * CURRENCY holdings are converted with exchange rates only, so prices and the skip flag play
	 * no part. SHARES and NUMBER holdings go through the price-based path.
	 */
	public static Attribute<Double> computeBaseCurrencyAttribute(Attribute<?> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		if (portfolio.getUnitType() == UnitType.CURRENCY) {
			Attribute<Double> holdingsInBaseCurrency = computeBaseCurrencyHoldings(Attribute.cast(portfolio, CurrencyValue.class), exchangeRates, baseCurrency);
			return holdingsInBaseCurrency;
		} else if (portfolio.getUnitType() == UnitType.SHARES || portfolio.getUnitType() == UnitType.NUMBER) {
			Attribute<Double> holdingsInBaseCurrency = computeBaseCurrencyHoldings(Attribute.cast(portfolio, Double.class), prices, exchangeRates, baseCurrency,
					isSkipMissingPriceAsset);
			return holdingsInBaseCurrency;
		} else {
			throw new IllegalArgumentException("Unsupported unitType: " + portfolio.getUnitType().toString());
		}
	}

	/**
	 * Turns holdings into share counts. CURRENCY and PRICE values are divided by the price
	 * converted to each value's own currency. NUMBER values are divided by the base-currency
	 * price. SHARES holdings are returned as given.
	 */
	public static Attribute<Double> computeShareAttribute(Attribute<?> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, boolean isSkipMissingPriceAsset) {
		Set<Asset> noPriceAssets = Sets.newHashSet();
		Attribute<Double> shareAttribute;
		if (portfolio.getUnitType() == UnitType.CURRENCY || portfolio.getUnitType() == UnitType.PRICE) {
			shareAttribute = computeShareHoldings(Attribute.cast(portfolio, CurrencyValue.class), prices, exchangeRates, noPriceAssets);
		} else if (portfolio.getUnitType() == UnitType.SHARES || portfolio.getUnitType() == UnitType.NUMBER) {
			shareAttribute = computeShareHoldings(Attribute.cast(portfolio, Double.class), prices, exchangeRates, baseCurrency, noPriceAssets);
		} else {
			throw new IllegalArgumentException("Unsupported unitType: " + portfolio.getUnitType().toString());
		}

		// As in the base-currency path, missing prices are reported together only after all assets
		// have been converted.
		if (!noPriceAssets.isEmpty()) {
			final AssetPriceNotFoundException assetNotFoundException = new AssetPriceNotFoundException(noPriceAssets, prices);
			if (!isSkipMissingPriceAsset)
				throw assetNotFoundException;
			else
				logger.warn(String.format("Removed assets [%s] in share attribute for missing price", assetNotFoundException.getMissingAssetSymbols()));
		}

		return shareAttribute;
	}

	/**
	 * Passes false for excludeFutureNotional. The weights come back as fractions of the reference
	 * value and are not multiplied by 100.
	 */
	public static Map<Asset, Double> computeActiveWeightInPercent(AbstractPortfolio port, Attribute<?> benchmark, Attribute<CurrencyValue> prices,
			CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeActiveWeightInPercent(port, benchmark, prices, exchangeRates, baseCurrency, false);
	}

	public static Map<Asset, Double> computeActiveWeightInPercent(AbstractPortfolio port, Attribute<?> benchmark, Attribute<CurrencyValue> prices,
			CurrencyAttribute exchangeRates, Currency baseCurrency, boolean excludeFutureNotional) {
		return computeActiveWeights(port, benchmark, prices, exchangeRates, baseCurrency, UnitType.NUMBER, excludeFutureNotional);
	}

	/**
	 * Both sides are converted with skipping on, so assets without a price vanish with a warning.
	 * NUMBER gives portfolio divided by its reference value, minus the benchmark rescaled to sum
	 * to 1. CURRENCY gives portfolio minus the benchmark rescaled to the reference value. Example
	 * (NUMBER): portfolio {a:60,b:40}, reference 100 and benchmark {a:1,c:1} give
	 * {a:0.1,b:0.4,c:-0.5}.
	 */
	private static Map<Asset, Double> computeActiveWeights(AbstractPortfolio port, Attribute<?> benchmark, Attribute<CurrencyValue> localPrices,
			CurrencyAttribute exchangeRates, Currency baseCurrency, UnitType utype, boolean excludeFutureNotional) {
		Map<Asset, Double> bm = computeBaseCurrencyAttribute(benchmark, localPrices, exchangeRates, baseCurrency, true);
		Map<Asset, Double> portfolio = computeBaseCurrencyAttribute(port.getHoldings(), localPrices, exchangeRates, baseCurrency, true);
		// The lenient error handler lets the reference value come back null instead of throwing,
		// which is why null is checked just below.
		CurrencyValue refValue = port.computeReferenceValue(excludeFutureNotional, localPrices, baseCurrency, exchangeRates, DefaultErrorHandler.getLenientErrorHandler());
		if (refValue == null) {
			throw new IllegalArgumentException("reference value of portfolio cannot be computed");
		}
		if (utype.equals(UnitType.NUMBER)) {
			return computeSubtraction(scale(portfolio, 1.0d / refValue.getValue()), scaleToReferenceValue(bm, 1.0d));
		} else if (utype.equals(UnitType.CURRENCY)) {
			return computeSubtraction(portfolio, scaleToReferenceValue(bm, refValue.getValue()));
		} else
			throw new IllegalArgumentException("Unsupported unitType: " + utype);
	}

	public static Map<Asset, Double> computeActiveWeightInCurrency(AbstractPortfolio port, Attribute<?> benchmark, Attribute<CurrencyValue> prices,
			CurrencyAttribute exchangeRates, Currency baseCurrency) {
		return computeActiveWeightInCurrency(port, benchmark, prices, exchangeRates, baseCurrency, false);
	}

	public static Map<Asset, Double> computeActiveWeightInCurrency(AbstractPortfolio port, Attribute<?> benchmark, Attribute<CurrencyValue> prices,
			CurrencyAttribute exchangeRates, Currency baseCurrency, boolean excludeFutureNotional) {
		return computeActiveWeights(port, benchmark, prices, exchangeRates, baseCurrency, UnitType.CURRENCY, excludeFutureNotional);
	}

	/**
	 * Sample standard deviation of return divided by risk, taken date by date. Both maps must have
	 * the same size, and every return date must have a risk. A zero risk with a zero return skips
	 * that date; a zero risk with a non-zero return throws.
	 */
	public static double computeBiasStatistic(Map<LocalDate, Double> periodReturns, Map<LocalDate, Double> periodRisks) {
		if (periodReturns.size() != periodRisks.size()) {
			throw new IllegalArgumentException("sizes of returns and risk do not match, cannot compute bias statistic");
		}
		List<Double> data = new ArrayList<Double>();
		for (Map.Entry<LocalDate, Double> e : periodReturns.entrySet()) {
			double numer = e.getValue().doubleValue();
			Double denom = periodRisks.get(e.getKey());
			if (denom == null) {
				throw new IllegalArgumentException("periodRisk not found for date: " + e.getKey().toString() + ", cannot compute bias statistic");
			}
			if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(denom.doubleValue(), 0.0) == 0) {
				if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(numer, 0.0) == 0) {
					continue;
				} else {
					throw new IllegalArgumentException("periodRisk is zero for date: " + e.getKey().toString() + ", cannot compute bias statistic");
				}
			}
			data.add(Double.valueOf(numer / denom.doubleValue()));
		}
		return StrictMath.sqrt(computeSampleVariance(data));
	}

	/**
	 * Sample variance with the n-1 divisor, using two passes (mean first, then squared
	 * deviations). Example: [1,2,3] has mean 2 and squared deviations adding up to 2, so the
	 * result is 1. Fewer than two values return 0.
	 */
	public static double computeSampleVariance(List<Double> data) {
		int size = data.size();
		if ((size == 0) || (size == 1)) {
			return 0.0;
		}

		double sum = 0.0;
		double deviation = 0.0;
		for (Double d : data) {
			sum += d.doubleValue();
		}
		double avg = sum / size;
		for (Double d : data) {
			double bias = d.doubleValue() - avg;
			deviation += bias * bias;
		}
		return deviation / (size - 1.0);
	}

	public static double computeCoverage(Map<Asset, Double> weight, Set<Asset> assetUniverse) {
		// retainAll on the copy's key set removes entries from the copy only, so the caller's
		// weights are not changed.
		Map<Asset, Double> weightCopy = Maps.newHashMap(weight);
		weightCopy.keySet().retainAll(assetUniverse);
		return getSumOfElements(weightCopy);
	}

	public static CurrencyAttribute changeExchangeRatesBase(CurrencyAttribute exch, Currency newBase) {
		return Converter.scaleToCurrency(exch, newBase);
	}

	/**
	 * Inverse power iteration. Each step solves A x = v through a Cholesky factorization and
	 * divides x by its L1 norm. It stops once successive vectors lie within tol in Euclidean
	 * distance, and the eigenvalue is read as (A v)[0] / v[0]. Any failure, including a matrix the
	 * factorization rejects or the iteration limit, comes out wrapped in IllegalArgumentException.
	 */
	public static double computeMinEigenValue(RealMatrix mat, int maxItr, double tol) {
		RealVector vec = new ArrayRealVector(mat.getColumnDimension(), 1.0 / mat.getColumnDimension());
		try {
			CholeskyDecomposition chol = new CholeskyDecomposition(mat);
			DecompositionSolver solver = chol.getSolver();
			double dist = Double.MAX_VALUE;
			int count = 1;
			while (dist > tol) {
				RealVector newVec = solver.solve(vec);
				double sum = newVec.getL1Norm();
				newVec = newVec.mapDivide(sum);
				dist = newVec.getDistance(vec);
				vec = newVec;
				count += 1;
				// The limit is checked before the loop tests convergence again, so reaching maxItr
				// throws even if that last step converged. With count starting at 1, at most
				// maxItr-1 solves run.
				if (count >= maxItr) {
					double curVal = mat.getRowVector(0).dotProduct(vec) / vec.getEntry(0);
					throw new IllegalArgumentException("max iteration limit reached before convergence, current value: " + curVal);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return mat.getRowVector(0).dotProduct(vec) / vec.getEntry(0);
	}

	/**
	 * Power iteration using v^T A, normalized by the L1 norm each step, with the same stopping
	 * rule, limit check and (A v)[0] / v[0] estimate as the minimum version, but without a
	 * factorization and without wrapping.
	 */
	public static double computeMaxEigenValue(RealMatrix mat, int maxItr, double tol) {
		RealVector vec = new ArrayRealVector(mat.getColumnDimension(), 1.0 / mat.getColumnDimension());
		double dist = Double.MAX_VALUE;
		int count = 1;
		while (dist > tol) {
			RealVector newVec = mat.preMultiply(vec);
			double sum = newVec.getL1Norm();
			newVec = newVec.mapDivide(sum);
			dist = newVec.getDistance(vec);

			vec = newVec;
			count += 1;
			if (count >= maxItr) {
				double curVal = mat.getRowVector(0).dotProduct(vec) / vec.getEntry(0);
				throw new IllegalArgumentException("max iteration limit reached before convergence, current value: " + curVal);
			}
		}

		return mat.getRowVector(0).dotProduct(vec) / vec.getEntry(0);
	}

	public static String getDateString(LocalDate date) {
		// Joda pattern giving eight digits: year, month, day, with no separators.
		return date.toString("yyyyMMdd");
	}

	/**
	 * Key with the largest value. On a tie the first key met in iteration order is kept. An empty
	 * map, or one whose values are all negative infinity or NaN, gives null.
	 */
	public static <T> T getMaxIndex(Map<T, Double> m) {
		double max = Double.NEGATIVE_INFINITY;
		T idx = null;
		double val;
		for (Map.Entry<T, Double> e : m.entrySet()) {
			val = e.getValue().doubleValue();
			if (val > max) {
				idx = e.getKey();
				max = val;
			}
		}
		return idx;
	}

	/**
	 * Key with the smallest value. On a tie the first key met is kept. An empty map, or one whose
	 * values are all positive infinity or NaN, gives null.
	 */
	public static <T> T getMinIndex(Map<T, Double> m) {
		double min = Double.POSITIVE_INFINITY;
		T idx = null;
		double val;
		for (Map.Entry<T, Double> e : m.entrySet()) {
			val = e.getValue().doubleValue();
			if (val < min) {
				idx = e.getKey();
				min = val;
			}
		}
		return idx;
	}

	/**
	 * Drops assets that have no beta and pass isWeightAdjustedAsset, then divides the remaining
	 * weights by one minus the dropped weight. Example: {a:0.5,b:0.3,c:0.2} with c lacking a beta
	 * gives {a:0.625,b:0.375}. Assets without a beta that fail the check are kept unscaled. If the
	 * remaining weight counts as zero, no rescaling happens.
	 */
	public static Map<Asset, Double> computeAdjustedWeight(Map<Asset, Double> weights, Map<Asset, Double> betas) {
		double missingBetaAssetWeight = 0.0;
		Map<Asset, Double> adjustedWeights = Maps.newHashMap();
		for (Map.Entry<Asset, Double> entry : weights.entrySet()) {
			Asset a = entry.getKey();
			Double weight = entry.getValue();
			if (betas.get(a) == null && isWeightAdjustedAsset(a)) {
				missingBetaAssetWeight += weight.doubleValue();
			} else {
				adjustedWeights.put(a, weight);
			}
		}
		double assetWithBetaWeight = 1.0 - missingBetaAssetWeight;
		return PortfolioUtils.isZeroHoldingValue(assetWithBetaWeight) ? adjustedWeights : scale(adjustedWeights, 1.0 / assetWithBetaWeight);
	}

	/**
	 * True only for a SimpleAsset whose symbol differs from the literal compared here.
	 */
	private static boolean isWeightAdjustedAsset(Asset a) {
		return (a instanceof SimpleAsset) && (!"axidrvada".equals(a.getSymbol()));
	}

	/**
	 * Divides each currency value by the asset's price converted into that value's own currency.
	 * Example: 2000 at a price of 20 gives 100 shares. Assets without a price go into
	 * noPriceAssets for the caller, and a failed conversion throws.
	 */
	private static Attribute<Double> computeShareHoldings(Attribute<CurrencyValue> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Set<Asset> noPriceAssets) {
		Attribute<Double> shareHoldings = Attribute.getDoubleInstance(portfolio.getName(), portfolio.getDescription(), portfolio.getDate(), UnitType.SHARES);
		for (Map.Entry<Asset, CurrencyValue> e : portfolio.entrySet()) {
			Asset asset = e.getKey();
			CurrencyValue value = e.getValue();
			double price = 0.0d;
			if (prices.containsAsset(asset)) {
				try {
					price = Converter.convert(prices.get(asset), value.getCurrency(), exchangeRates).getValue();
					shareHoldings.put(asset, value.getValue() / price);
				} catch (CurrencyAttributeConstituentNotFoundException ce) {
					throw new CurrencyConversionException(ce, asset, prices);
				}
			} else {
				noPriceAssets.add(asset);
			}
		}
		return shareHoldings;
	}

	private static Attribute<Double> computeShareHoldings(Attribute<Double> portfolio, Attribute<CurrencyValue> prices, CurrencyAttribute exchangeRates,
			Currency baseCurrency, Set<Asset> noPriceAssets) {
		// Returns the same instance rather than a copy, so changes made by the caller reach the
		// input.
		if (UnitType.SHARES.equals(portfolio.getUnitType())) {
			return portfolio;
		}

		Attribute<Double> shareHoldings = Attribute.getDoubleInstance(portfolio.getName(), portfolio.getDescription(), portfolio.getDate(), UnitType.SHARES);
		// NUMBER amounts are divided by the base-currency price, which undoes the multiplication
		// done on the SHARES path of computeBaseCurrencyHoldings.
		if (portfolio.getUnitType().equals(UnitType.NUMBER)) {
			for (Map.Entry<Asset, Double> e : portfolio.entrySet()) {
				Asset asset = e.getKey();
				Double value = e.getValue();
				double price = 0.0d;
				if (prices.containsAsset(asset)) {
					try {
						price = Converter.convert(prices.get(asset), baseCurrency, exchangeRates).getValue();
						shareHoldings.put(asset, value / price);
					} catch (CurrencyAttributeConstituentNotFoundException ce) {
						throw new CurrencyConversionException(ce, asset, prices);
					}
				} else {
					noPriceAssets.add(asset);
				}
			}
		} else {
			throw new IllegalStateException("Unit type " + portfolio.getUnitType() + " not supported ");
		}
		return shareHoldings;
	}

	/**
	 * Lowers, for each FutureAsset, the cash holding in its price's currency by that future's
	 * value, and does so in place on the given attribute, which is also returned. Example: two
	 * futures worth 300 and 200 priced in one currency whose cash holds 1000 leave that cash at
	 * 500. A future without a price throws.
	 */
	private static Attribute<Double> excludeNotionalValue(Attribute<Double> holdingsInBaseCurrency, Attribute<CurrencyValue> prices, Currency baseCurrency,
			CurrencyAttribute exchangeRates) {
		// Adjust cash to exclude the notional value of futures
		Map<Asset, Double> cashAdjustments = Maps.newHashMap(); // This is in
																// base currency
		for (Map.Entry<Asset, Double> e : holdingsInBaseCurrency.entrySet()) {
			Asset asset = e.getKey();
			if (!(asset instanceof FutureAsset)) {
				continue;
			}
			double futureValue = e.getValue().doubleValue();
			CurrencyValue futurePrice = prices.get(asset);
			if (futurePrice == null) {
				throw new IllegalArgumentException(String.format("Cannot find future %s's price on %s", asset.getSymbol(), prices.getDate()));
			}
			Currency futureCurrency = futurePrice.getCurrency();
			// The cash asset is found through the currency of the future's price, so futures
			// priced in the same currency share one adjustment.
			CashAsset currencyAsset = AssetFactory.getCashAsset(Converter.getCurrencyAssetID(futureCurrency));
			addFutureAdjustmentCashInBaseCurrency(currencyAsset, futureValue, cashAdjustments);
		}
		if (!cashAdjustments.isEmpty()) {
			for (Map.Entry<Asset, Double> e : cashAdjustments.entrySet()) {
				Asset asset = e.getKey();
				Double c = holdingsInBaseCurrency.get(asset);
				// A cash asset that is not held yet is added holding the negated total.
				if (c == null) {
					holdingsInBaseCurrency.put(asset, Double.valueOf(-e.getValue().doubleValue()));
				} else {
					holdingsInBaseCurrency.put(asset, Double.valueOf(c.doubleValue() - e.getValue().doubleValue()));
				}
			}
		}
		return holdingsInBaseCurrency;
	}

	/**
	 * Adds valueInBaseCurrency to the running total kept for cashAsset, starting a new total on
	 * first use.
	 */
	private static void addFutureAdjustmentCashInBaseCurrency(CashAsset cashAsset, double valueInBaseCurrency, Map<Asset, Double> cashAdjustments) {
		Double c = cashAdjustments.get(cashAsset);
		if (c == null) {
			cashAdjustments.put(cashAsset, Double.valueOf(valueInBaseCurrency));
		} else {
			cashAdjustments.put(cashAsset, Double.valueOf(c.doubleValue() + valueInBaseCurrency));
		}
	}
}
