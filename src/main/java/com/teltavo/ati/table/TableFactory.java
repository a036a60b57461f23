/*
 * Builds report tables and evaluates each one fully before handing it back. The four snapshot
 * factories construct a table from its configuration and an AnalyticsContext, then run evaluateAll
 * with a fresh EvaluationContext wrapping that same context. The time-series factories follow a
 * fixed order: validate the ReportTsParameters, build a PriceChecker from allowDataLoading,
 * construct the table, then evaluate it. If evaluation is interrupted, the thread's interrupt flag
 * is restored and null is returned, so callers of those factories must handle a null table.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticPricer;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.table.timeseries.TSAssetPropertyTable;
import com.teltavo.ati.table.timeseries.TSFactorBasedPAAssetTable;
import com.teltavo.ati.table.timeseries.TSFactorBasedPADecomConfiguration;
import com.teltavo.ati.table.timeseries.TSReturnBasedPAAssetTable;
import com.teltavo.ati.table.timeseries.TSReturnPAClassifiedAssetTable;
import com.teltavo.ati.table.timeseries.TSReturnsPACurrencyTable;
import com.teltavo.ati.table.timeseries.TSRiskFactorTableConfiguration;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesFactorPATable;
import com.teltavo.ati.table.timeseries.TimeSeriesReturnsPATable;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TSParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.EndDateType;

/**
 * Creates evaluated table from the setup and the context
 */
public final class TableFactory {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private TableFactory() {
		// empty
	}
	
	public static SummaryTable createSummaryTable(SummaryTableConfiguration config, AnalyticsContext context) {
		SummaryTable table = new SummaryTable(config, context);
		// A new EvaluationContext is made on each call, so evaluation state is never shared
		// between two tables built from the same AnalyticsContext.
		EvaluationContext eval = new EvaluationContext(context);
		table.evaluateAll(eval);

		return table;
	}

	public static AssetTable createAssetTable(AssetTableConfiguration config, AnalyticsContext context) {
		AssetTable table = new AssetTable(config, context);
		EvaluationContext eval = new EvaluationContext(context);
		table.evaluateAll(eval);

		return table;
	}

	public static AssetTreeTable createAssetTreeTable(AssetTableConfiguration config, AnalyticsContext context) {
		AssetTreeTable table = new AssetTreeTable(config, context);
		EvaluationContext eval = new EvaluationContext(context);
		table.evaluateAll(eval);

		return table;
	}

	public static RiskFactorTable createRiskFactorTable(RiskFactorTableConfiguration config, AnalyticsContext context) {
		RiskFactorTable table = new RiskFactorTable(config, context);
		EvaluationContext eval = new EvaluationContext(context);
		table.evaluateAll(eval);

		return table;
	}
	
	/**
	 * Validation runs before any table or price checker exists, so bad parameters throw
	 * TimeSeriesException without starting any evaluation.
	 */
	public static TimeSeriesSummaryTable createTimeSeriesSummaryTable(TSSummaryTableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException  {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		// allowDataLoading decides which pricer cost the checker is built with; see
		// createPriceChecker for the mapping.
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TimeSeriesSummaryTable table = new TimeSeriesSummaryTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			// Re-setting the flag lets code further up the stack still see the interruption, since
			// the caught exception is not rethrown.
			Thread.currentThread().interrupt();
			// Returning null rather than the partly evaluated table keeps incomplete results from
			// reaching the caller.
			table = null;
		}

		return table;
	}

	/**
	 * Follows the same validate, price, build and evaluate sequence as the summary factory, and
	 * returns null on interruption.
	 */
	public static TimeSeriesRiskFactorTable createTimeSeriesRiskFactorTable(TSRiskFactorTableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TimeSeriesRiskFactorTable table = new TimeSeriesRiskFactorTable(config, context, params, priceChecker);
		
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}

		return table;
	}

	public static TimeSeriesFactorPATable createTimeSeriesFactorPATable(TSFactorBasedPADecomConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TimeSeriesFactorPATable table = new TimeSeriesFactorPATable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}
		
		return table;
	}
	
	/**
	 * Shares PATableConfiguration with the currency, return-based asset and classified asset
	 * factories; only the table class built from it differs.
	 */
	public static TimeSeriesReturnsPATable createTimeSeriesReturnsPATable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TimeSeriesReturnsPATable table = new TimeSeriesReturnsPATable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}
		
		return table;
	}
	
	public static TSReturnsPACurrencyTable createTSCurrencyAttributionTable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TSReturnsPACurrencyTable table = new TSReturnsPACurrencyTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}
		
		return table;
	}
	
	public static TSReturnBasedPAAssetTable createTimeSeriesReturnsPAAssetTable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TSReturnBasedPAAssetTable table = new TSReturnBasedPAAssetTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}
		
		return table;
	}
	
	public static TSReturnPAClassifiedAssetTable createReturnsPAClassifiedAssetTable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TSReturnPAClassifiedAssetTable table = new TSReturnPAClassifiedAssetTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}
		
		return table;
	}
	
	/**
	 * Takes the same decomposition configuration type as createTimeSeriesFactorPATable but builds
	 * the per-asset table.
	 */
	public static TSFactorBasedPAAssetTable createTimeSeriesFactorPAAssetTable(TSFactorBasedPADecomConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TSFactorBasedPAAssetTable table = new TSFactorBasedPAAssetTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}

		return table;
	}

	public static TSAssetPropertyTable createTimeSeriesAssetPropertyTable(TSAssetPropTableConfiguration config, TimeSeriesContext context, ReportTsParameters params, boolean allowDataLoading) throws TimeSeriesException {
		// Validate parameters
		TableFactory.validateTSParameters(params);
		PriceChecker priceChecker = TableFactory.createPriceChecker(allowDataLoading);
		TSAssetPropertyTable table = new TSAssetPropertyTable(config, context, params, priceChecker);
		try {
			table.evaluateAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			table = null;
		}

		return table;
	}
	
	/**
	 * Accepts any TSParameters, and a null argument fails on the first getter. Any end date type
	 * is enough to allow a null end date. Without end date data, the two most-recent types that
	 * need a name are rejected. Without a dynamic period type, the start date is required and must
	 * be strictly before the end date. For example, with no end date type and no end date, the
	 * method throws before the other checks run.
	 */
	public static void validateTSParameters(TSParameters params) throws TimeSeriesException {
		EndDateType endDateType = params.getEndDateType();
		// The flag is true for any non-null end date type, not only for the two types checked in
		// checkEndDateData.
		boolean isMostRecent = endDateType != null;
		if(params.getEndDate() == null && !isMostRecent) {
			throw new TimeSeriesException("end date can't be null");		
		}
		// When end date data is present, the end date type is not checked further here.
		if (params.getEndDateData() == null) {
			checkEndDateData(endDateType);
		}
		// With a dynamic period type set, the start date is not checked at all, so it may be null.
		if (params.getDynamicPeriodType() == null) {
			checkStartAndEndDate(params);
		}
	}

	private static void checkEndDateData(EndDateType endDateType) throws TimeSeriesException {
		// Calling equals on the constant means a null endDateType passes both checks without a
		// NullPointerException.
		if(EndDateType.MOST_RECENT_PORTFOLIO_DATE.equals(endDateType)) {
			throw new TimeSeriesException("endDateData must have the portfolioName when using mostRecentPortfolioDate");
		}
		
		if(EndDateType.MOST_RECENT_RISK_MODEL_DATE.equals(endDateType)) {
			throw new TimeSeriesException("endDateData must have the riskModelName when using mostRecentRiskModelDate");
		}
	}

	private static void checkStartAndEndDate(TSParameters params) throws TimeSeriesException {
		// This null check must come first, because the comparisons below call methods on the start
		// date.
		if(params.getStartDate() == null) {
			throw new TimeSeriesException("start date can't be null");
		}
		
		// If the end date is null, equals returns false and the check passes. Equal dates, for
		// example a start and end both set to the same day, are rejected here.
		if (params.getStartDate().equals(params.getEndDate())) {
			throw new TimeSeriesException("start and end dates can not be the same ('" + params.getStartDate().toString() + "')");
		}

		// A null end date is allowed when an end date type is set, so the ordering check is
		// skipped in that case.
		if(params.getEndDate() != null) {
			// For example, a start date one day after the end date is rejected here. The
			// equal-date case has already been handled above, so only a strictly reversed range
			// reaches this throw.
			if(params.getEndDate().isBefore(params.getStartDate())) {
				throw new TimeSeriesException("start date ('" + params.getStartDate().toString() 
						+ "') is not set before end date ('" + params.getEndDate().toString() + "')");
			}
		}
	}
	
	private static PriceChecker createPriceChecker(boolean allowDataLoading)  {
		// true maps to AnalyticPricer.NO_COST and false to AnalyticPricer.LOADING_COST, and a new
		// checker is created on every call.
		return allowDataLoading? new PriceChecker(AnalyticPricer.NO_COST) : new PriceChecker(AnalyticPricer.LOADING_COST);
	}

}
