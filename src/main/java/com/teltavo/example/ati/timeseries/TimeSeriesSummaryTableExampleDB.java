/*
 * Builds a daily time-series summary table for one portfolio and prints it to the console. main
 * loads a data controller, wraps it in a TimeSeriesContext, and builds one TSSummaryAnalyticColumn
 * per figure: value, returns, factor-model risk, betas, asset counts and cash. Most columns share
 * one PortfolioHoldings, one risk-model lookup and one reference-value divisor. The columns go
 * into a configuration, report parameters set the date range, and TableFactory evaluates
 * everything. printTable then writes the rows in date order, followed by any exceptions the table
 * collected.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.ShortAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.ShortAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.LeadingStandardDeviationAccumulator;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Demonstrates how to use the TimeSeriesSummaryTable to compute analytics for a single portfolio. The
 * results are written to console.
 * 
 */
public final class TimeSeriesSummaryTableExampleDB {

	/**
	 * Risk model id, used by the factor-risk analytics, the beta helpers and the trading-day
	 * settings below.
	 */
	private static final String RISK_MODEL = "US2TeltavoMH";
	private static final String BENCHMARK = "market.Sample Benchmark";

	private TimeSeriesSummaryTableExampleDB() {
	}

	public static void main(final String[] argv) throws TimeSeriesException {

		// The context is built on this controller, so every analytic below reads its data through
		// it.
		final IDataController controller = ExampleUtil.getDataController();

		// Set up the context
		final TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate",
				"market.Description", AssetReturnStrategy.GROSS_RETURN);

		// Set up the default portfolio ID
		final String folio = "Portfolio Example";
		// Stores the portfolio id as a context parameter, separate from the holdings objects,
		// which take the id directly.
		context.setParameter("portfolioId", folio);

		// Columns
		final List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

		// This one holdings object is shared by the value, return, risk, count and long/short
		// columns.
		final PortfolioHoldings pf = new PortfolioHoldings(folio);

		final SummaryDoubleAnalytic pf3value = new TotalValueAnalytic(pf);
		final TSSummaryAnalyticColumn<Double> pf3valueCol = new TSSummaryAnalyticColumn<Double>("total value",
				pf3value);
		columns.add(pf3valueCol);

		final AssetDoubleAnalytic ret2 = new AssetBaseCurrencyReturn();
		// Weights the per-asset base-currency return by the holdings, so value and return come
		// from the same positions.
		final TSSummaryAnalyticColumn<Double> pf3ReturnCol = new TSSummaryAnalyticColumn<Double>("return",
				new WeightedTotalValueAnalytic(pf, ret2));
		columns.add(pf3ReturnCol);

		final TSSummaryAnalyticColumn<Double> pf3ActiveReturnCol = new TSSummaryAnalyticColumn<Double>(
				"active-return",
				new WeightedTotalValueAnalytic(AnalyticsUtils
						.getActiveHoldings(folio, BENCHMARK), ret2));
		columns.add(pf3ActiveReturnCol);

		final TSSummaryAnalyticColumn<Double> pf3BmkReturnCol = new TSSummaryAnalyticColumn<Double>(
				"bmk-return",
				new WeightedTotalValueAnalytic(AnalyticsUtils.getBenchmarkScaledToPortfolio(
						"Portfolio Example", BENCHMARK), ret2));
		columns.add(pf3BmkReturnCol);

		// Multifactor risk model
		final FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup(RISK_MODEL);

		// Reference value used as the divisor in every "%" risk column and in the benchmark risk
		// column.
		final SummaryDoubleAnalytic pf3ref = new PortfolioReferenceValue(new PortfolioLookup("Portfolio Example"));

		final SummaryDoubleAnalytic pfTotalVariance = new TotalVarianceAnalytic(frmAnalytic, pf);
		// Variance raised to POWER 0.5, then divided by the reference value: a variance of 400
		// with a reference of 1000 gives 20 / 1000 = 0.02.
		final SummaryDoubleAnalytic pfTotalRisk = new ScalarOperator(new ScalarOperator(pfTotalVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3TotalRiskCol = new TSSummaryAnalyticColumn<Double>("total risk %",
				pfTotalRisk);
		columns.add(pf3TotalRiskCol);

		final TSSummaryAnalyticColumn<Double> pf3RealizedVol = new TSSummaryAnalyticColumn<Double>("realized risk %",
				new ScalarOperator(new WeightedTotalValueAnalytic(pf, ret2), pf3ref, ArithmeticOperator.DIVIDE),
				new LeadingStandardDeviationAccumulator(10, Math.sqrt(252)));
		columns.add(pf3RealizedVol);

		// Same root-then-divide chain as total risk, applied to the specific variance.
		final SummaryDoubleAnalytic pfSpecificVariance = new SpecificVarianceAnalytic(frmAnalytic, pf);
		final SummaryDoubleAnalytic pfSpecificRisk = new ScalarOperator(new ScalarOperator(pfSpecificVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3SpecificRiskCol = new TSSummaryAnalyticColumn<Double>(
				"specific risk %", pfSpecificRisk);
		columns.add(pf3SpecificRiskCol);

		// Same chain again for the factor variance, so the three risk columns share one scale.
		final SummaryDoubleAnalytic pfFactorVariance = new FactorVarianceAnalytic(frmAnalytic, pf);
		final SummaryDoubleAnalytic pfFactorRisk = new ScalarOperator(new ScalarOperator(pfFactorVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3FactorRiskCol = new TSSummaryAnalyticColumn<Double>(
				"factor risk %", pfFactorRisk);
		columns.add(pf3FactorRiskCol);

		columns.add(new TSSummaryAnalyticColumn<Double>("portfolio predicted beta",
				AnalyticsUtils.getSummaryPortfolioPredictedBeta(RISK_MODEL, "Portfolio Example",
						BENCHMARK)));
		columns.add(new TSSummaryAnalyticColumn<Double>("active predicted beta",
				AnalyticsUtils.getSummaryPortfolioActivePredictedBetaWithMarket(RISK_MODEL, "Portfolio Example",
						BENCHMARK, BENCHMARK)));
		// Prints the analytic object itself before any table exists, not an evaluated number.
		System.out.println(AnalyticsUtils.getSummaryPortfolioActivePredictedBetaWithMarket(RISK_MODEL,
				"Portfolio Example", BENCHMARK, BENCHMARK));
		// Benchmark beta is found as portfolio beta minus active beta, e.g. 1.10 − 0.15 = 0.95.
		final SummaryDoubleAnalytic benchmarkBeta = new ScalarOperator(
				AnalyticsUtils.getSummaryPortfolioPredictedBeta(RISK_MODEL, "Portfolio Example",
						BENCHMARK),
				AnalyticsUtils.getSummaryPortfolioActivePredictedBetaWithMarket(RISK_MODEL, "Portfolio Example",
						BENCHMARK, BENCHMARK), ArithmeticOperator.SUBTRACT);
		columns.add(new TSSummaryAnalyticColumn<Double>("benchmark predicted beta", benchmarkBeta));

		// Benchmark risk scaled to the portfolio, divided by the same reference value as the other
		// risk figures.
		final SummaryDoubleAnalytic benchmarkRisk = new ScalarOperator(
				AnalyticsUtils.getBenchmarkRiskScaledToPortfolio("Portfolio Example", RISK_MODEL,
						BENCHMARK), pf3ref, ArithmeticOperator.DIVIDE);
		columns.add(new TSSummaryAnalyticColumn<Double>("benchmark risk ", benchmarkRisk));

		columns.add(new TSSummaryAnalyticColumn<Double>("long asset count", new LongAssetCountAnalytic(
				pf)));
		columns.add(new TSSummaryAnalyticColumn<Double>("short asset count", new ShortAssetCountAnalytic(
				pf)));
		columns.add(new TSSummaryAnalyticColumn<Double>("total asset count", AnalyticsUtils
				.getPortfolioTotalAssets("Portfolio Example")));
		columns.add(new TSSummaryAnalyticColumn<Double>("Cash", AnalyticsUtils.getPortfolioCashValue(folio)));
		columns.add(new TSSummaryAnalyticColumn<Double>("Long value", new LongAssetValueAnalytic(pf)));
		columns.add(new TSSummaryAnalyticColumn<Double>("Short value", new ShortAssetValueAnalytic(pf)));

		final TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

		// Set up the time series parameters
		final ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
		// Takes trading days from the risk model id, so the daily periods follow that element.
		tsp.setTradingDayElementId(RISK_MODEL);
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		tsp.setStartDate(new LocalDate("2009-05-31"));
		tsp.setEndDate(new LocalDate("2009-06-30"));
		tsp.setSamplingFrequency(Frequency.DAILY);
		// Final predicted periods are kept in the output.
		tsp.setFinalPredictedPeriodsIncluded(true);

		// Create the table
		final TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, false);
		printTable(table);

	}

	/**
	 * Prints the header, then each row in period order, then the exceptions collected during
	 * evaluation.
	 */
	public static void printTable(final TimeSeriesSummaryTable table) {
		// Print the column headers
		System.out.print("Period");
		ExampleUtil.printSummaryRow(table.getHeaderRow());

		// The row keys are copied into a new list so they can be sorted without touching the
		// table's own collection.
		final List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
		Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);
		for (final TimeSeriesRowKey<Object> key : keys) {
			final Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
			final int cols = row.getColumnCount();
			// Each row is labelled with the previous trading day of its key period.
			System.out.print(key.getKeyPeriod().getPreviousTradingDay().toString());

			for (int i = 0; i < cols; i++) {
				final Object value = row.getValue(i);
				// Cells are separated by "|"; a null value prints as "null".
				System.out.print("|" + value);
			}

			System.out.println();
		}

		// Failures are reported after the rows; only a TimeSeriesEvaluationException also prints
		// the analytic of the column that failed.
		for (final RuntimeException exc : table.getExceptions()) {
			System.out.println(exc);
			if (exc instanceof TimeSeriesEvaluationException) {
				System.out.println(((TimeSeriesEvaluationException) exc).getEvalEx().getColumn().getAnalytic());
			}
		}
	}
}
