/*
 * Collects per-date portfolio returns and, unless the type is MANAGED, benchmark returns from an
 * EvaluationContext. It then builds a CarinoLogLinker from them and hands each link call to it for
 * the one PortfolioType given at construction. Callers read getRequiredAnalytics to know what to
 * evaluate, call addPeriod for each date, then build, and only after that link. reset clears the
 * return maps and drops the built linker so the cycle can start again. With the cumulative flag
 * set, addPeriod stays allowed after build.
 */
package com.teltavo.ati.table.timeseries.linker;

import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * This linker is a wrapper of CarinoLogLinker and it works for one PortfolioType.
 */
@SuppressWarnings({ "UnusedDeclaration" })
public class CarinoLinker implements TSLinker<LocalDate, String, Double> {
	private final SummaryDoubleAnalytic folioReturnA;
	private final SummaryDoubleAnalytic benchmarkReturnA;
	private final Map<LocalDate, Double> folioReturns = Maps.newHashMap();
	// Null exactly when no benchmark analytic is kept, which is the MANAGED case; addPeriod and
	// reset test this map rather than the type.
	private final Map<LocalDate, Double> benchmarkReturns;
	private CarinoLogLinker logLinker = null;
	private final PortfolioType pfType;
	private final boolean cumulative;

	public CarinoLinker(SummaryDoubleAnalytic folioReturn, SummaryDoubleAnalytic benchmarkReturn,
			PortfolioType pftype) {
		this(folioReturn, benchmarkReturn, pftype, false);
	}

	public CarinoLinker(SummaryDoubleAnalytic folioReturn, SummaryDoubleAnalytic benchmarkReturn,
			PortfolioType pftype, boolean cumulative) {
		Preconditions.checkArgument(
				pftype == PortfolioType.MANAGED || benchmarkReturn != null,
				"Cannot create linker for benchmark/active values if benchmark return is not specified ");
		Preconditions.checkArgument(
				pftype == PortfolioType.BENCHMARK || folioReturn != null,
				"Cannot create linker for portfolio/active values if portfolio return is not specified ");
		// Portfolio return is required for every type here, so a null folioReturn throws
		// NullPointerException. The benchmark analytic is dropped for MANAGED even when given, so
		// MANAGED linkers never evaluate or store benchmark returns.
		this.folioReturnA = Preconditions.checkNotNull(folioReturn);
		this.benchmarkReturnA = pftype == PortfolioType.MANAGED ? null : benchmarkReturn;
		this.benchmarkReturns = benchmarkReturnA != null ? new HashMap<LocalDate, Double>() : null;
		this.pfType = pftype;
		this.cumulative = cumulative;
	}

	/**
	 * Reset this linker , making it like it was just instantiated
	 */
	@Override
	public void reset() {
		folioReturns.clear();
		if (benchmarkReturns != null) {
			benchmarkReturns.clear();
		}
		logLinker = null;
	}

	/**
	 * @return the pfType
	 */
	public PortfolioType getPortfolioType() {
		return pfType;
	}

	/**
	 * @return the logLinker
	 */
	public CarinoLogLinker getLogLinker() {
		return logLinker;
	}

	@Override
	public Set<SummaryDoubleAnalytic> getRequiredAnalytics() {
		Set<SummaryDoubleAnalytic> analytics = Sets.newHashSet();
		analytics.add(folioReturnA);
		if (benchmarkReturnA != null) {
			analytics.add(benchmarkReturnA);
		}
		return analytics;
	}

	/**
	 * addPeriod the Portfolio return and or Benchmark return for a given date into the Linker
	 */
	@Override
	public void addPeriod(LocalDate sp, EvaluationContext eval) {
		// Without the cumulative flag, adding a period once build has run throws
		// IllegalStateException, since the log linker was made from the earlier returns.
		Preconditions.checkState(logLinker == null || cumulative,
				"Can't add new periods after aggregateInto() has been called");
		// Each date holds one return per series; a second call with the same date overwrites the
		// earlier values.
		Double fReturn = eval.evaluate(folioReturnA, null);
		if (benchmarkReturns != null) {
			Double bReturn = eval.evaluate(benchmarkReturnA, null);
			benchmarkReturns.put(sp, bReturn);
		}
		folioReturns.put(sp, fReturn);
	}

	@Override
	public void build() {
		// Built from the collected maps, with benchmarkReturns null for MANAGED linkers; calling
		// build again replaces the earlier log linker.
		logLinker = new CarinoLogLinker(folioReturns, benchmarkReturns);
	}

	@Override
	public Map<String, Double> link(LocalDate date, Map<String, Double> values) {
		Preconditions.checkState(logLinker != null, "must be built before link() can be used");
		return logLinker.linkPeriodValues(date, pfType, values);
	}

	/**
	 * 
	 * @param date
	 *            of the values being linked
	 * @param value
	 *            either the portfolio return, benchmark return, or active return value for a stock
	 */
	@Override
	public Double link(LocalDate date, Double value) {
		// Requires build to have run first, which isReadyToLink reports.
		return logLinker.linkPeriodValue(date, pfType, value);
	}

	@Override
	public boolean isReadyToLink() {
		return (logLinker != null);
	}

	public SummaryDoubleAnalytic getPorfolioReturnAnalytic() {
		return folioReturnA;
	}

	public SummaryDoubleAnalytic getBenchmarkReturnAnalytic() {
		return benchmarkReturnA;
	}

	@Override
	public String toString() {
		final String benchReturn = benchmarkReturnA == null ? "null" : benchmarkReturnA.toString();
		return String.format("%s(%s,%s,%s)", getClass().getSimpleName(), folioReturnA.toString(),
				benchReturn, pfType.name());
	}

}
