/*
 * Loads one flat file under src/test/resources into a data controller and builds time-series
 * tables over it. A monthly total-variance summary is checked against a variance computed by hand
 * from the file's numbers. Leaf variance shares of a risk decomposition must add to one, and a
 * daily total-value table must record one exception for a day without prices while computing the
 * others. Each test builds its own context, and periods are matched through their previous trading
 * day.
 */
package com.teltavo.datacontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSRiskFactorTableConfiguration;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.ImmutableList;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class SingleFileDataLoaderTest {
	/**
	 * The model id must match the riskModelId given to the loader and the trading-day element used
	 * in range.
	 */
	private static final FactorRiskModelLookup AXUS = new FactorRiskModelLookup("AXUS");
	private static final PortfolioHoldings SHARE_FOLIO = new PortfolioHoldings("market.ShareFolio");

	/**
	 * basepath is relative, so it resolves against the working directory and the tests must run
	 * from the project root.
	 */
	private static TimeSeriesContext context(String file, String model, String descriptions) throws Exception {
		SingleFlatFileImportParameters parameters = new SingleFlatFileImportParameters();
		parameters.setBaseCurrency("USD");
		parameters.setBasepath("src/test/resources/");
		parameters.setSingleFileName(file);
		parameters.setRiskModelId(model);
		// The description attribute is passed in because the two files name it differently.
		return new TimeSeriesContext(new SingleFileDataLoader(parameters).getDataController(), "USD", "market.Price", "Exchange Rate",
				descriptions, AssetReturnStrategy.GROSS_RETURN);
	}

	/**
	 * Trading days come from the given factor risk model.
	 */
	private static ReportTsParameters range(Frequency frequency, String start, String end, String model) {
		ReportTsParameters tsp = new ReportTsParameters(frequency);
		tsp.setStartDate(new LocalDate(start));
		tsp.setEndDate(new LocalDate(end));
		tsp.setTradingDayElementId(model);
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		return tsp;
	}

	/**
	 * Returns column 0 of the row whose period's previous trading day is the given day, and fails
	 * the test if no such row exists.
	 */
	private static Object value(TimeSeriesSummaryTable table, String day) {
		for (TimeSeriesRowKey<Object> key : table.getRowKeys()) {
			if (key.getKeyPeriod().getPreviousTradingDay().equals(new LocalDate(day))) {
				return table.getRow(key).getValue(0);
			}
		}
		throw new AssertionError("no period after " + day);
	}

	/** The monthly period after 2004-10-29 is evaluated on that day's model and holdings in data.csv. */
	@Test
	void summaryTotalVarianceIsThatOfThePreviousTradingDay() throws Exception {
		TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(new TSSummaryTableConfiguration(ImmutableList
				.<TSSummaryAnalyticColumn<?>>of(new TSSummaryAnalyticColumn<Double>("total variance", new TotalVarianceAnalytic(AXUS,
						SHARE_FOLIO)))), context("data.csv", "AXUS", "market.Description"), range(Frequency.MONTHLY, "2004-10-31",
				"2004-12-31", "AXUS"), true);
		// Position values are shares times price, so 500 * 89.75 = 44,875, 2000 * 27.97 = 55,940
		// and 1000 * 49.22 = 49,220.
		double ibm = 500 * 89.75, msft = 2000 * 27.97, xom = 1000 * 49.22;
		// Each factor exposure in currency is the sum of an asset's exposure times its position
		// value.
		double market = 1.05 * ibm + 1.1 * msft + 0.85 * xom, value = 0.2 * ibm - 0.4 * msft + 0.6 * xom;
		// Factor variance with two factors: variances 0.03 and 0.006 and covariance -0.002, with
		// the cross term counted twice.
		double factor = 0.03 * market * market - 2 * 0.002 * market * value + 0.006 * value * value;
		// Specific variance adds up the squares of specific risk times position value.
		double specific = Math.pow(0.21 * ibm, 2) + Math.pow(0.24 * msft, 2) + Math.pow(0.19 * xom, 2);
		// The monthly range holds two periods.
		assertEquals(2, table.getRowCount());
		// The tolerance is relative, 1e-6 of the expected variance.
		assertEquals(factor + specific, (Double) value(table, "2004-10-29"), 1e-6 * (factor + specific));
	}

	/** Specific, factor and factor-covariance variances add up to the total, period by period. */
	@Test
	void riskDecompositionLeavesSumToTotalVariance() throws Exception {
		ReportTsParameters tsp = range(Frequency.MONTHLY, "2004-10-31", "2004-12-31", "AXUS");
		// Decomposes under the model's default common-factors scheme, with the columns from
		// ExampleUtil, which include "RD-%Variance".
		TimeSeriesRiskFactorTable table = TableFactory.createTimeSeriesRiskFactorTable(new TSRiskFactorTableConfiguration(AXUS, null,
				new DefaultCommonFactorsScheme(AXUS), ExampleUtil.defineTSRiskDecompColumns(SHARE_FOLIO, new PortfolioReferenceValue(
						new PortfolioLookup("market.ShareFolio")), AXUS)), context("data.csv", "AXUS", "market.Description"), tsp, true);
		assertEquals(2, table.getTimeSeriesPeriodData().getNoOfPeriods());
		for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
			double sum = 0;
			// Only the leaf shares are added, since parent rows would count the same variance
			// again.
			for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(table.getRiskDecompositionScheme().getRoot())) {
				sum += (Double) table.getRow(new TimeSeriesRowKey<ClassificationNode>(period, leaf)).getValue("RD-%Variance");
			}
			// The shares must add up to 1.0 in each period.
			assertEquals(1.0, sum, 1e-9);
		}
	}

	/** data.txt has no prices on 2011-05-19: that day's period records an exception, the others have values. */
	@Test
	void missingPriceDayIsRecordedAndOtherDaysAreComputed() throws Exception {
		TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(new TSSummaryTableConfiguration(ImmutableList
				.<TSSummaryAnalyticColumn<?>>of(new TSSummaryAnalyticColumn<Double>("total value", new TotalValueAnalytic(
						new PortfolioHoldings("market.SharePortfolio"))))), context("data.txt", "AXNA", "Description"), range(Frequency.DAILY,
				"2011-05-16", "2011-05-27", "AXNA"), true);
		// Eight daily periods, including the day that fails.
		assertEquals(8, table.getRowCount());
		// Exactly one exception is recorded, and the table is still built.
		assertEquals(1, table.getExceptions().size());
		// The cast gives access to the period the exception belongs to.
		assertEquals(new LocalDate("2011-05-19"), ((TimeSeriesEvaluationException) table.getExceptions().get(0)).getPeriod()
				.getPreviousTradingDay());
		// Every row other than the day without prices must have a value.
		for (TimeSeriesRowKey<Object> key : table.getRowKeys()) {
			if (!key.getKeyPeriod().getPreviousTradingDay().equals(new LocalDate("2011-05-19"))) {
				assertNotNull(table.getRow(key).getValue(0));
			}
		}
		// Shares times prices: 51,132 + 98,280 + 97,764 = 247,176.
		assertEquals(300 * 170.44 + 4000 * 24.57 + 1200 * 81.47, (Double) value(table, "2011-05-16"), 1e-6);
	}
}
