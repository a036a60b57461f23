/*
 * Reduces per-day maps of key to value over a time window into one map. When the effective scaling
 * is LINEAR it sums the values and scales by 1/years; otherwise it applies Carino linking through
 * the CarinoLogLinker built inside the wrapped CarinoLinker. Linked results are returned unchanged
 * for CUMULATIVE scaling, or multiplied by an annualization factor from the window's cumulative
 * portfolio and benchmark returns. reduce works in one pass. The incremental path needs reset with
 * the window's dates first, which picks the sub-period linker and its returns, then
 * addValueAndReduce per day, then getReducedValueAndScale.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class CarinoLinkerReducer extends TSRiskFactorTablePeriodReducer {

	protected final CarinoLinker linker;
	protected final ReturnScalingType returnScalingType;

	// cumulative return of the portfolio over the linking period
	protected double linkingPeriodPFReturns;

	// cumulative return of the benchmark over the linking period
	protected double linkingPeriodBMReturns;
	// linked values of the specified portfolio type, can be the cumulative or scaled
	protected Map<String, Double> linkingResult = Maps.newHashMap();
	/**
	 * Chosen by reset for the current window; null when the linker is unbuilt or does not cover
	 * the dates, which makes addValueAndReduce ignore non-linear input.
	 */
	protected CarinoLogLinker subPeriodLinker;

	/**
	 * When true, the whole built log linker is used instead of one cut down to the window's dates.
	 */
	protected final boolean isSubPeriodAndCumulative_;

	public CarinoLinkerReducer(CarinoLinker linker) {
		this(linker, ReturnScalingType.CUMULATIVE);
	}

	public CarinoLinkerReducer(CarinoLinker linker, ReturnScalingType returnScalingType) {
		this(linker, returnScalingType, false);
	}

	protected CarinoLinkerReducer(CarinoLinker linker, ReturnScalingType returnScalingType, boolean isSubPeriodAndCumulative) {
		super(new SummaryCarinoLinkerReducer(linker, returnScalingType));
		// Only LINEAR scaling may run without a linker, since it just sums values.
		if (!ReturnScalingType.LINEAR.equals(returnScalingType)) {
			Preconditions.checkNotNull(linker, "Linker should not be null");
		}
		this.linker = linker;
		this.returnScalingType = returnScalingType;

		this.isSubPeriodAndCumulative_ = isSubPeriodAndCumulative;
	}

	@Override
	public Map<String, Double> reduce(Map<LocalDate, Map<String, Double>> entriesByDay, double timeWindowInYears) {
		// The configured scaling is mapped to one for this window length by ReturnScalingType, so
		// the branch taken can differ between windows.
		ReturnScalingType returnScaling = getReturnScalingType(timeWindowInYears);
		if (returnScaling == ReturnScalingType.LINEAR) {
			return linearReduce(entriesByDay, timeWindowInYears);
		} else {
			Map<String, Double> result = Maps.newHashMap();
			CarinoLogLinker logLinker = linker.getLogLinker();
			Preconditions.checkState(logLinker != null, "LogLinker should be pre-built and not null");
			PortfolioType type = linker.getPortfolioType();
			Set<LocalDate> days = entriesByDay.keySet();
			// If the log linker lacks data for these days, an empty map is returned and the stored
			// linking-period returns keep their earlier values.
			if (!logLinker.isDatesCovered(days)) {// no information to link these days
				return result;
			}
			CarinoLogLinker subPeriodLinker = isSubPeriodAndCumulative_ ? logLinker : logLinker.getSubperiodLinker(entriesByDay.keySet());// for multi period linking, no need to link sub period
			for (Map.Entry<LocalDate, Map<String, Double>> entry : entriesByDay.entrySet()) {
				LocalDate date = entry.getKey();
				Map<String, Double> valueToLink = entry.getValue();
				Map<String, Double> linkedValue = subPeriodLinker.linkPeriodValues(date, type, valueToLink);
				// Linked values from each day are added key by key into the running result.
				result = Analytics.computeAddition(result, linkedValue);
			}
			// Stored so the getters and the annualization below use the same window's returns.
			linkingPeriodPFReturns = subPeriodLinker.getLinkingPeriodPFReturns();
			linkingPeriodBMReturns = subPeriodLinker.getLinkingPeriodBMReturns();

			if (returnScaling == ReturnScalingType.CUMULATIVE) {
				return result;
			} else {
				// Any remaining non-cumulative scaling annualizes, with a factor that depends on
				// the portfolio type and the window's cumulative returns.
				double annualizedFactor = getAnulaizedReturnScaling(linkingPeriodPFReturns, linkingPeriodBMReturns, timeWindowInYears, linker.getPortfolioType());
				result = Analytics.scale(result, annualizedFactor);
				return result;
			}
		}
	}

	private Map<String, Double> linearReduce(Map<LocalDate, Map<String, Double>> entriesByDay, double timeWindowInYears) {
		Map<String, Double> result = Maps.newHashMap();
		for (Map.Entry<LocalDate, Map<String, Double>> entry : entriesByDay.entrySet()) {
			Map<String, Double> valueToLink = entry.getValue();
			result = Analytics.computeAddition(result, valueToLink);
		}
		// Example: values 0.02 and 0.04 for one key over 0.5 years sum to 0.06, then scale by 2 to
		// 0.12.
		return Analytics.scale(result, 1d / timeWindowInYears);
	}

	public ReturnScalingType getReturnScalingType(double timeWindowInYears) {
		return ReturnScalingType.getTimeDependentReturnScaling(returnScalingType, timeWindowInYears);
	}

	public double getLinkingPeriodPFReturns() {
		return linkingPeriodPFReturns;
	}

	public double getLinkingPeriodBMReturns() {
		return linkingPeriodBMReturns;
	}

	public PortfolioType getPortfolioType() {
		return linker.getPortfolioType();
	}

	public boolean isSubPeriodAndCumulative() {
		return isSubPeriodAndCumulative_;
	}

	public static double getAnulaizedReturnScaling(double cumPfReturn, double cumBhReturn, double timeWindowInYears, PortfolioType pfType) {
		double annualizedFactor = 1.0;
		// Portfolio type picks which cumulative return drives the factor; ACTIVE uses both, and
		// any other type, including null, leaves the factor at 1.
		if (pfType == PortfolioType.MANAGED) {
			annualizedFactor = Analytics.computeAnnualizationFactor(cumPfReturn, timeWindowInYears);
		} else if (pfType == PortfolioType.BENCHMARK) {
			annualizedFactor = Analytics.computeAnnualizationFactor(cumBhReturn, timeWindowInYears);
		} else if (pfType == PortfolioType.ACTIVE) {
			annualizedFactor = Analytics.computeActiveAnnualizationFactor(cumPfReturn, cumBhReturn, timeWindowInYears);
		}
		return annualizedFactor;
	}

	@Override
	public void addValueAndReduce(LocalDate date, Map<String, Double> value) {
		if (value == null) {
			return;
		}
		// Branches on the configured type, not the window-dependent one; LINEAR sums raw values
		// key by key.
		if (returnScalingType == ReturnScalingType.LINEAR) {
			linkingResult = Analytics.computeAddition(linkingResult, value);
		} else {
			// reset set no sub-period linker, so this day contributes nothing.
			if (subPeriodLinker == null) {
				return;
			}
			for (Map.Entry<String, Double> entry : value.entrySet()) {
				String key = entry.getKey();
				Double v = entry.getValue();
				if (v == null) {
					continue;
				}

				PortfolioType type = linker.getPortfolioType();
				// Each non-null value is linked on its own for this date and added to its key's
				// running total; a key whose values are all null never appears.
				Double linkedValue = subPeriodLinker.linkPeriodValue(date, type, v);

				Double t = linkingResult.get(key);
				if (t == null) {
					linkingResult.put(key, linkedValue);
				} else {
					linkingResult.put(key, t + linkedValue);
				}
			}
		}
	}

	@Override
	public Map<String, Double> getReducedValueAndScale(double timeWindowInYears) {
		ReturnScalingType returnScaling = getReturnScalingType(timeWindowInYears);
		if (returnScaling == ReturnScalingType.CUMULATIVE) {
			return linkingResult;
		} else {
			// LINEAR divides the raw sum by the window length; other non-cumulative types use the
			// annualization factor from the returns that reset stored.
			double annualizedFactor = returnScaling == ReturnScalingType.LINEAR ? 1d / timeWindowInYears : getAnulaizedReturnScaling(linkingPeriodPFReturns,
					linkingPeriodBMReturns, timeWindowInYears, linker.getPortfolioType());
			return Analytics.scale(linkingResult, annualizedFactor);
		}
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		if (!ReturnScalingType.LINEAR.equals(returnScalingType)) {
			CarinoLogLinker logLinker = linker.getLogLinker();
			// Returns are stored here so getReducedValueAndScale can annualize after all days are
			// added.
			if (logLinker != null && logLinker.isDatesCovered(subPeriodDates)) {
				subPeriodLinker = isSubPeriodAndCumulative_ ? logLinker : logLinker.getSubperiodLinker(subPeriodDates);
				linkingPeriodPFReturns = subPeriodLinker.getLinkingPeriodPFReturns();
				linkingPeriodBMReturns = subPeriodLinker.getLinkingPeriodBMReturns();
			} else {
				subPeriodLinker = null;
			}
		}
		// Results are cleared on every reset, including for LINEAR scaling.
		linkingResult = Maps.newHashMap();
	}

	@Override
	public ItfSinglePeriodReducer<Map<String, Double>, Map<String, Double>> copy() {
		// The copy shares the same CarinoLinker but has no sub-period linker or results until
		// reset runs.
		return new CarinoLinkerReducer(linker, returnScalingType, isSubPeriodAndCumulative_);
	}

	/**
	 * @return the linker
	 */
	public CarinoLinker getLinker() {
		return linker;
	}

	@Override
	public String toString() {
		String returnScalingTypeStr = returnScalingType == null ? "null" : returnScalingType.name();
		String subPeriodAndCumulative = isSubPeriodAndCumulative_ ? "subPeriodAndCumulative" : "!subPeriodAndCumulative";
		return String.format("%s(%s,%s,%s)", this.getClass().getSimpleName(),
				String.valueOf(linker),
				returnScalingTypeStr,
				subPeriodAndCumulative);
	}
}
