/*
 * Runs a summary table over portfolio data loaded from a single flat file, so that periods with
 * missing market data can be seen in the output. Loader parameters give the base currency, file
 * location and risk model, and the loader supplies the data controller for the context. Four
 * columns follow: total value, plus total, specific and factor risk, each built as the square root
 * of a variance divided by a reference value. The table is built for a fixed date range on the
 * risk model's trading days. Rows are printed in date order, and each recorded evaluation error is
 * printed as a message.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.datacontroller.SingleFileDataLoader;
import com.teltavo.datacontroller.SingleFlatFileImportParameters;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Demonstrates how to use the TimeSeriesSummaryTable to evaluate analytics in the presence of missing
 * market data
 * 
 */
public final class TimeSeriesSummaryTableMissingDataExample {

	/**
	 * Portfolio id used both for the holdings and for the reference-value lookup.
	 */
	static final String PORTFOLIO = "market.SharePortfolio";
	/**
	 * Risk model id, passed to the loader, the variance analytics and the trading-day settings.
	 */
	static final String RISK_MODEL = "AXNA";

	private TimeSeriesSummaryTableMissingDataExample() {
	}

	public static void main(final String[] argv) throws IOException {

		// Import parameters
		final SingleFlatFileImportParameters ffip = new SingleFlatFileImportParameters();
		ffip.setBaseCurrency("USD");
		// The data file is resolved as src/test/resources/ plus data.txt, relative to the working
		// directory.
		ffip.setBasepath("src/test/resources/");
		ffip.setSingleFileName("data.txt");
		ffip.setRiskModelId(RISK_MODEL);

		// Create the loader.
		final SingleFileDataLoader loader = new SingleFileDataLoader(ffip);

		// Get the data
		final IDataController controller = loader.getDataController();

		// The description field here is "Description", as named in the loaded file's data.
		final TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price",
				"Exchange Rate", "Description", AssetReturnStrategy.GROSS_RETURN);

		final List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

		// Shared by the value column and all three variance analytics.
		final PortfolioHoldings pf = new PortfolioHoldings(PORTFOLIO);

		final SummaryDoubleAnalytic pf3value = new TotalValueAnalytic(pf);
		final TSSummaryAnalyticColumn<Double> pf3valueCol = new TSSummaryAnalyticColumn<Double>("total value",
				pf3value);
		columns.add(pf3valueCol);

		// Multifactor risk model
		final FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup(RISK_MODEL);

		// Divisor for every "%" risk column below.
		final SummaryDoubleAnalytic pf3ref = new PortfolioReferenceValue(new PortfolioLookup(PORTFOLIO));

		final SummaryDoubleAnalytic pfTotalVariance = new TotalVarianceAnalytic(frmAnalytic, pf);
		// Variance raised to POWER 0.5, then divided by the reference value: a variance of 900
		// with a reference of 3000 gives 30 / 3000 = 0.01.
		final SummaryDoubleAnalytic pfTotalRisk = new ScalarOperator(new ScalarOperator(pfTotalVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3TotalRiskCol = new TSSummaryAnalyticColumn<Double>("total risk %",
				pfTotalRisk);
		columns.add(pf3TotalRiskCol);

		final SummaryDoubleAnalytic pfSpecificVariance = new SpecificVarianceAnalytic(frmAnalytic, pf);
		// Same root-then-divide chain, applied to the specific variance.
		final SummaryDoubleAnalytic pfSpecificRisk = new ScalarOperator(new ScalarOperator(pfSpecificVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3SpecificRiskCol = new TSSummaryAnalyticColumn<Double>(
				"specific risk %", pfSpecificRisk);
		columns.add(pf3SpecificRiskCol);

		final SummaryDoubleAnalytic pfFactorVariance = new FactorVarianceAnalytic(frmAnalytic, pf);
		// Same chain again for the factor variance.
		final SummaryDoubleAnalytic pfFactorRisk = new ScalarOperator(new ScalarOperator(pfFactorVariance, new DoubleWrapper(
				0.5), ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
		final TSSummaryAnalyticColumn<Double> pf3FactorRiskCol = new TSSummaryAnalyticColumn<Double>(
				"factor risk %", pfFactorRisk);
		columns.add(pf3FactorRiskCol);

		final TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

		final ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);

		// Fixed two-week window; the periods inside it depend on the trading-day settings below.
		tsp.setStartDate(new LocalDate("2011-05-16"));
		tsp.setEndDate(new LocalDate("2011-05-27"));
		// Set up the time series parameters
		tsp.setTradingDayElementId(RISK_MODEL);
		// Takes trading days from the risk model named by RISK_MODEL.
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);

		TimeSeriesSummaryTable table = null;

		try {
			// The last argument is true here, unlike the database example, which passes false.
			table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);

		} catch (final TimeSeriesException e) {
			e.printStackTrace();
			// Returning here ensures the code below never touches a null table.
			return;
		}

		// Print the column headers
		System.out.print("Period");
		ExampleUtil.printSummaryRow(table.getHeaderRow());

		final List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
		Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);
		for (final TimeSeriesRowKey<Object> key : keys) {
			final Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
			final int cols = row.getColumnCount();
			// Each row is labelled with the previous trading day of its key period, after sorting
			// by start date.
			System.out.print(key.getKeyPeriod().getPreviousTradingDay().toString());

			for (int i = 0; i < cols; i++) {
				System.out.print("|" + row.getValue(i));
			}

			System.out.println();
		}

		for (final RuntimeException ex : table.getExceptions()) {
			// The cast expects every collected exception to be a TimeSeriesEvaluationException;
			// any other type would throw ClassCastException here.
			final TimeSeriesEvaluationException tsex = (TimeSeriesEvaluationException) ex;
			// Prints only the message of the underlying evaluation error, one line per failure.
			System.out.println("Exception: " + tsex.getEvalEx().getMessage());
		}

	}
}
