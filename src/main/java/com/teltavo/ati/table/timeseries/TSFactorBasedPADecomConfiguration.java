package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

import java.util.List;

/**
 * Extends the base configuration with the portfolio, benchmark and market portfolio ids, the
 * market timing flag, the sector level and the table columns.
 */
public class TSFactorBasedPADecomConfiguration extends TSFactorTableConfiguration {
	private final SummaryStringAnalytic portfolioId;
	private final SummaryStringAnalytic benchMarkId;
	private final SummaryStringAnalytic marketPortfolioId;
	private final boolean computeMarketTiming;
	private final SummaryStringAnalytic sectorLevel;
	private final List<TSFactorPAColumn> columns;

	/**
	 * 
	 * @param frm The factor risk model
	 * @param portfolioId The id of the portfolio
	 * @param benchmarkId The id of the benchmark
	 * @param focus See {@link FactorRiskModelUtils.FactorRiskModelFocus}
	 * @param focusScheme The factor riskmodel focus classification scheme
	 * @param computeMarketTiming Specifies if market timing should be computed or not
	 * @param marketPortfolio Id of the market portfolio for market timing 
	 * @param columns The {@link TSFactorPAColumn} list
	 */
	public TSFactorBasedPADecomConfiguration(FactorRiskModelAnalytic frm, SummaryStringAnalytic portfolioId, SummaryStringAnalytic benchmarkId,
			FactorRiskModelUtils.FactorRiskModelFocus focus, ClassificationSchemeAnalytic focusScheme, boolean computeMarketTiming, SummaryStringAnalytic marketPortfolio,
			List<TSFactorPAColumn> columns) {
		// This form leaves classification and sector level null, so isDefaultDecomposition then
		// depends only on focusScheme.
		this(frm, portfolioId, benchmarkId, focus, focusScheme, null, null, computeMarketTiming, marketPortfolio, columns);
	}

	public TSFactorBasedPADecomConfiguration(FactorRiskModelAnalytic frm, SummaryStringAnalytic portfolioId, SummaryStringAnalytic benchmarkId,
			FactorRiskModelUtils.FactorRiskModelFocus focus, ClassificationSchemeAnalytic focusScheme, ClassificationAnalytic classificationType, SummaryStringAnalytic sectorLevel, boolean computeMarketTiming,
			SummaryStringAnalytic marketPortfolio, List<TSFactorPAColumn> columns) {
		// The base constructor throws IllegalArgumentException when a focus is given without a
		// focusScheme.
		super(frm, focus, focusScheme, classificationType);

		this.portfolioId = portfolioId;
		this.benchMarkId = benchmarkId;

		marketPortfolioId = marketPortfolio;
		this.computeMarketTiming = computeMarketTiming;
		// The list is stored as given and returned as is, so later changes by the caller show up
		// in the table's columns.
		this.columns = columns;
		this.sectorLevel = sectorLevel;
	}

	/**
	 * 
	 * @param frm
	 * @param portfolioId The Portfolio Id (not a name)
	 * @param benchmarkId Benchmark ID (not a name)
	 * @param focus Factor risk model focus
	 * @param focusScheme Classification for factor risk model focus
	 * @param computeMarketTiming
	 * @param marketPortfolio
	 * @param columns
	 */
	public TSFactorBasedPADecomConfiguration(FactorRiskModelAnalytic frm, String portfolioId, String benchmarkId, FactorRiskModelUtils.FactorRiskModelFocus focus,
			ClassificationSchemeAnalytic focusScheme, boolean computeMarketTiming, String marketPortfolio, List<TSFactorPAColumn> columns) {
		// Each non-null string is wrapped; a null id stays null rather than becoming an empty
		// wrapper.
		this(frm, getStringWrapper(portfolioId), getStringWrapper(benchmarkId), focus, focusScheme, computeMarketTiming, getStringWrapper(marketPortfolio), columns);
	}

	
	/**
	 * 
	 * @param frm
	 * @param portfolioId
	 * @param benchmarkId
	 * @param focus
	 * @param focusScheme
	 * @param classificationType
	 * @param sectorLevel
	 * @param computeMarketTiming
	 * @param marketPortfolio
	 * @param columns
	 */
	public TSFactorBasedPADecomConfiguration(FactorRiskModelAnalytic frm, String portfolioId, String benchmarkId, FactorRiskModelUtils.FactorRiskModelFocus focus,
			ClassificationSchemeAnalytic focusScheme,ClassificationAnalytic classificationType, String sectorLevel, boolean computeMarketTiming, String marketPortfolio, List<TSFactorPAColumn> columns) {
		// Uses the same wrapping as the short String form, and adds classification and sector
		// level.
		this(frm, getStringWrapper(portfolioId), getStringWrapper(benchmarkId), focus, focusScheme, classificationType ,getStringWrapper(sectorLevel), computeMarketTiming, getStringWrapper(marketPortfolio), columns);
	}

	/**
	 * @return The Portfolio ID (not name)
	 */
	public SummaryStringAnalytic getPortfolioId() {
		return portfolioId;
	}

	/**
	 * @return The Benchmark ID (not name)
	 */
	public SummaryStringAnalytic getBenchmarkId() {
		return benchMarkId;
	}
	
	/**
	 * @return SectorLevel in the Classification 
	 */
	public SummaryStringAnalytic getSectorLevel() {
		return sectorLevel;
	}

	/**
	 * 
	 * @return {@link TSFactorPAColumn} list
	 */
	public List<TSFactorPAColumn> getColumns() {
		return columns;
	}

	protected SummaryStringAnalytic getMarketPortfolioId() {
		return marketPortfolioId;
	}

	protected boolean isComputeMarketTiming() {
		return computeMarketTiming;
	}

	private static StringWrapper getStringWrapper(String s) {
		return s == null ? null : new StringWrapper(s);
	}

}
