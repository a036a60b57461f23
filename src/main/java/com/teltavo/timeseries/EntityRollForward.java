package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * An entity looked up on a date or, when the date has no data, on the latest of the
 * numRollForwardDays calendar days before it. The object is null when none of those days has it.
 */
public final class EntityRollForward<T> {
	private final T rollForwardObject;
	private final LocalDate rollForwardDate;

	private EntityRollForward(T rollForwardObject, LocalDate rollForwardDate) {
		this.rollForwardObject = rollForwardObject;
		this.rollForwardDate = rollForwardDate;
	}

	public T getRollForwardObject() {
		return rollForwardObject;
	}

	private static <T> EntityRollForward<T> rollBack(Function<LocalDate, T> lookup, LocalDate date, int numRollForwardDays) {
		for (int i = 0; i <= numRollForwardDays; i++) {
			T found = lookup.apply(date.minusDays(i));
			if (found != null) {
				return new EntityRollForward<T>(found, date.minusDays(i));
			}
		}
		return new EntityRollForward<T>(null, null);
	}

	/**
	 * The prices; GROSS_RETURN, the only strategy, uses them as saved.
	 */
	public static EntityRollForward<Attribute<?>> getPriceAttribute(IDataController dc, String pricesName, AssetReturnStrategy strategy,
			Set<Asset> restrictedSet, LocalDate date, int numRollForwardDays) {
		return getAttribute(dc, pricesName, restrictedSet, date, numRollForwardDays);
	}

	/**
	 * restrictedSet, when not null, keeps only those currencies.
	 */
	public static EntityRollForward<CurrencyAttribute> getCurrencyAttribute(IDataController dc, String name, Set<Currency> restrictedSet,
			LocalDate date, int numRollForwardDays) {
		return rollBack(d -> {
			CurrencyAttribute found = dc.getCurrencyAttribute(name, d);
			if (found == null || restrictedSet == null) {
				return found;
			}
			CurrencyAttribute restricted = new CurrencyAttribute(name, found, found.getDate());
			restricted.keySet().retainAll(restrictedSet);
			return restricted;
		}, date, numRollForwardDays);
	}

	public static EntityRollForward<Classification> getClassification(IDataController dc, String id, Set<Asset> restrictedSet, LocalDate date,
			int numRollForwardDays) {
		return rollBack(d -> dc.getClassification(id, d, restrictedSet), date, numRollForwardDays);
	}

	public static EntityRollForward<ClassificationScheme> getClassificationScheme(IDataController dc, String name, LocalDate date,
			int numRollForwardDays) {
		return rollBack(d -> dc.getClassificationScheme(name, d), date, numRollForwardDays);
	}

	public static EntityRollForward<FactorAttribute> getFactorAttribute(IDataController dc, String name, LocalDate date, int numRollForwardDays) {
		return rollBack(d -> dc.getFactorAttribute(name, d), date, numRollForwardDays);
	}

	/**
	 * The model expressed in baseCurrency. A model with another base currency is rebased when it
	 * has a currency factor for baseCurrency (named by the currency code, optionally prefixed by
	 * "<model>."): every currency factor return becomes its return relative to that factor, so the
	 * covariance matrix is transformed and the exposures are kept. Otherwise it is returned as saved.
	 */
	public static EntityRollForward<FactorRiskModel> getFactorRiskModel(IDataController dc, String name, Currency baseCurrency,
			Set<Asset> restrictedSet, LocalDate date, int numRollForwardDays) {
		return rollBack(d -> rebase(dc, dc.getFactorRiskModel(name, d, restrictedSet), baseCurrency), date, numRollForwardDays);
	}

	private static FactorRiskModel rebase(IDataController dc, FactorRiskModel frm, Currency baseCurrency) {
		if (frm == null || baseCurrency == null || baseCurrency.equals(frm.getBaseCurrency())) {
			return frm;
		}
		String prefix = frm.getName() + ".";
		List<Integer> currencyFactors = Lists.newArrayList();
		Integer baseFactor = null;
		for (Map.Entry<String, Integer> factor : frm.getFactorIndices().entrySet()) {
			String code = factor.getKey().startsWith(prefix) ? factor.getKey().substring(prefix.length()) : factor.getKey();
			if (code.equals(baseCurrency.getID())) {
				baseFactor = factor.getValue();
			}
			if (dc.getCurrency(code) != null) {
				currencyFactors.add(factor.getValue());
			}
		}
		if (baseFactor == null) {
			return frm;
		}
		// Row i of the transform expresses new factor i in the old factors: f_c - f_base for
		// currency factors, unchanged otherwise.
		RealMatrix transform = MatrixUtils.createRealIdentityMatrix(frm.getFactorCount());
		for (int currencyFactor : currencyFactors) {
			transform.addToEntry(currencyFactor, baseFactor, -1.0);
		}
		RealMatrix covariance = transform.multiply(frm.getCovarianceMatrix()).multiply(transform.transpose());
		return new FactorRiskModel(frm.getName(), frm.getDescription(), frm.getDate(), frm.getSpecificRisks(), frm.getFactorExposures(),
				covariance, baseCurrency, frm.getTags());
	}

	/**
	 * The portfolio as saved, also when found on an earlier day: calc and baseCurrency are not
	 * used, since a drifted copy could not carry over the reference-value settings.
	 */
	public static EntityRollForward<AbstractPortfolio> getPortfolio(IDataController dc, String name, LocalDate date, int numRollForwardDays,
			AssetReturnCalculator calc, Currency baseCurrency) {
		return rollBack(d -> dc.getPortfolio(name, d), date, numRollForwardDays);
	}

	/**
	 * A benchmark found on an earlier day is drifted to date: NUMBER and CURRENCY values are
	 * multiplied by each asset's gross return from calc (assets without one keep their value);
	 * share counts do not drift.
	 */
	public static EntityRollForward<Attribute<?>> getBenchmark(IDataController dc, String attId, LocalDate date, int numRollForwardDays,
			AssetReturnCalculator calc, Currency baseCurrency) {
		EntityRollForward<Attribute<?>> found = getAttribute(dc, attId, null, date, numRollForwardDays);
		Attribute<?> benchmark = found.rollForwardObject;
		if (benchmark == null || found.rollForwardDate.equals(date)
				|| (benchmark.getUnitType() != UnitType.NUMBER && benchmark.getUnitType() != UnitType.CURRENCY)) {
			return found;
		}
		Map<Asset, Double> returns = calc.getReturns(benchmark.keySet(), found.rollForwardDate, date);
		Attribute<Object> drifted = Attribute.cast(benchmark, Object.class).makeMetaDataOnlyCopy();
		for (Map.Entry<Asset, ?> e : benchmark.entrySet()) {
			double gross = returns.getOrDefault(e.getKey(), 1.0);
			Object value = e.getValue();
			drifted.put(e.getKey(), value instanceof CurrencyValue ? new CurrencyValue(((CurrencyValue) value).getCurrency(),
					((CurrencyValue) value).getValue() * gross) : (Double) value * gross);
		}
		return new EntityRollForward<Attribute<?>>(drifted, found.rollForwardDate);
	}

	public static EntityRollForward<Attribute<?>> getAttribute(IDataController dc, String id, Set<Asset> restrictedSet, LocalDate date,
			int numRollForwardDays) {
		return rollBack(d -> dc.getAttribute(id, d, restrictedSet), date, numRollForwardDays);
	}
}
