package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.PortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.PortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAWeightInvert;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TimeSeriesReturnsPATable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.EntityWeightReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * <p>
 * This class illustrates how to use the Time Series package to create a
 * {@link TimeSeriesReturnsPATable}.
 * </p>
 * 
 */

public final class TSReturnsPAContributionExampleDB {

	/**
	 * Static entry points only; not meant to be instantiated.
	 */
	private TSReturnsPAContributionExampleDB() {}

	/**
	 * Entry point here for example.
	 * @param args
	 * @throws IOException
	 * @throws TimeSeriesException
	 */
	public static void main(String[] args) throws IOException, TimeSeriesException {

		// Create the DataController that will be used to request data from Teltavo Data Platform
		
		IDataController controller = ExampleUtil.getDataController();			

		// The first step is to build a TimeSeries context. This context is used to take a snapshot of the current data landscape. The context will
		// be shared across every analytic created for this example, and thus the underlying data provided through the snapshot will not change.
		// For more details on a time series context, see the TimeSeriesContext documentation.

		TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);

		// These ids are reused for the holdings, the scaled benchmark, the reference lookup and
		// the context parameter, so they must stay consistent.
		String portfolioID = "Portfolio Example";
		String benchmarkID = "market.Sample Benchmark";

		context.setParameter("portfolioId", portfolioID);

		// Next we build holdings for our portfolio.
		// build a holding representing the portfolio
		PortfolioHoldings pf = new PortfolioHoldings(portfolioID);

		// Next use a utility to create a new portfolio representing the scaled benchmark
		AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);

		// Create an asset return analytic
		AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();

		// The portfolio and benchmark returns will be used, so build them here. To do that first build the reference
		// value, then divide the value weighted portfolio and benchmark returns by it.
		SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(portfolioID));
		// Both returns divide by the portfolio's reference value. For example, 1,500 over 100,000
		// gives 0.015.
		SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic(pf, dailyReturn), ref, ArithmeticOperator.DIVIDE);
		SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn), ref, ArithmeticOperator.DIVIDE);

		// Create a list to hold our table's columns
		List<TSReturnsPAColumn> columns = Lists.newArrayList();

		// Add some weight columns that carries the average over a time duration
		TSRiskFactorTablePeriodReducer averageReducer = new EntityWeightReducer(new AverageValueReducer(0.0));
		ReturnBasedPAAnalytic portfolioWeight = new PortfolioWeightAnalytic(pf);
		ReturnBasedPAAnalytic benchmarkWeight = new PortfolioWeightAnalytic(scaledBenchmark);
		columns.add(new TSReturnsPAColumn("Portfolio Weight", portfolioWeight, null, averageReducer, null));
		columns.add(new TSReturnsPAColumn("Benchmark Weight", benchmarkWeight, null, averageReducer, null));

		// Next add the cumulative portfolio and benchmark contributions (through portfolio returns column)
		PortfolioContributionAnalytic portfolioContribution = new PortfolioContributionAnalytic(pf);
		PortfolioContributionAnalytic benchmarkContribution = new PortfolioContributionAnalytic(scaledBenchmark);
		// Both linkers use the same portfolio and benchmark return pair; the PortfolioType picks
		// the side.
		CarinoLinker pfLinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.MANAGED);
		CarinoLinker bhLinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.BENCHMARK);
		// The reducer wraps the same linker instance passed as the last argument, so keep each
		// pair matched.
		columns.add(new TSReturnsPAColumn("Portfolio Contribution", portfolioContribution, null, new CarinoLinkerReducer(pfLinker), pfLinker));
		columns.add(new TSReturnsPAColumn("Benchmark Contribution", benchmarkContribution, null, new CarinoLinkerReducer(bhLinker), bhLinker));

		// Create portfolio and benchmark returns and linked returns. This is done by dividing the contribution by the weight, the returns linked
		// by whichever reducer is applied.
		ReturnBasedPAAnalytic entityPortfolioReturn = new ReturnsPADoubleOperator(portfolioContribution, new ReturnsPAWeightInvert(portfolioWeight), ArithmeticOperator.MULTIPLY);
		// Contribution times the inverted weight gives the entity return. For example, 0.003 at a
		// weight of 0.15 gives 0.02.
		ReturnBasedPAAnalytic entityBenchmarkReturn = new ReturnsPADoubleOperator(benchmarkContribution, new ReturnsPAWeightInvert(benchmarkWeight), ArithmeticOperator.MULTIPLY);
		// One reducer instance is shared by both return columns, just as averageReducer is shared
		// by the two weight columns.
		TSRiskFactorTablePeriodReducer cumulativeReducer = new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer());
		columns.add(new TSReturnsPAColumn("Portfolio Return", entityPortfolioReturn, null, cumulativeReducer, null));
		columns.add(new TSReturnsPAColumn("Benchmark Return", entityBenchmarkReturn, null, cumulativeReducer, null));

		// Create a PA table configuration
		PATableConfiguration config = createReturnsPATableConfig(columns);

		// The input parameters specify how the time series analysis should be performed: a single period spanning
		// the start and end dates. For more details on the ReportTsParameters, see the ReportTsParameters
		// documentation.

		ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
		// The id is read according to the element type set on the next line, so change the two
		// together.
		tsp.setTradingDayElementId("US2TeltavoMH");
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		tsp.setStartDate(new LocalDate("2009-05-31"));
		tsp.setEndDate(new LocalDate("2009-06-30"));

		// Create the time series return accumulation table, with validations on. To keep it simple, don't handle
		// the exceptions individually in this example.
		TimeSeriesReturnsPATable table = TableFactory.createTimeSeriesReturnsPATable(config, context, tsp, true);

		// Retrieve all the periods. This is done to illustrate the outputs of the time series
		// table.
		System.out.print("Period");
		// "Period" is printed without a newline so it heads the first column of the header row.
		ExampleUtil.printSummaryRow(table.getHeaderRow());

		// One full traversal runs per period, starting at the root of the attribution scheme, so
		// the root row prints first.
		for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
			// Output the table contents as a depth-first traversal of classification nodes.
			TSReturnsPAContributionExampleDB.traverseNodes(table.getAttributionScheme().getRoot(), period, table);
		}
	}

	/**
	 * Create a configuration for a returns-based PA table
	 * @param columns
	 * @return the table configuration
	 */
	public static PATableConfiguration createReturnsPATableConfig(List<TSReturnsPAColumn> columns) {

		// Create the classifications
		ClassificationAnalytic clsf = new ClassificationLookup("GICS");
		String sectorLevel = "Sectors";
		String indgLevel = "Industry Groups";
		String indLevel = "Industries";

		// Level names must match the level names in the GICS lookup. The nesting order sets the
		// tree from sectors down to industries.
		ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
		ClassificationAnalytic indgrp = new SelectClassificationLevel(clsf, indgLevel);
		ClassificationAnalytic ind = new SelectClassificationLevel(clsf, indLevel);
		// The selections already hold the original lookup, so reassigning clsf does not change
		// them.
		clsf = new CombineClassifications(new CombineClassifications(sectors, indgrp), ind);

		// Create the configuration
		return new PATableConfiguration(clsf, true, columns);
	}

	/**
	 * Traverse the classification nodes and print the results. This is a depth-first traversal.
	 * @param node
	 * @param entirePeriod
	 * @param table
	 */
	public static void traverseNodes(ClassificationNode node, SinglePeriod entirePeriod, TimeSeriesReturnsPATable table) {
		// The row key pairs whatever period is passed in with this node.
		TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(entirePeriod, node);
		Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
		int cols = row.getColumnCount();
		System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + '-' + rowKey.getKeyPeriod().getEndOfPeriod().toString() + ':' + rowKey.getKeyObject().getName());
		for (int i = 0; i < cols; i++) {
			System.out.print("|" + row.getValue(i));
		}
		// The node's own line ends before its children print, which makes the output a pre-order
		// listing; leaves stop the recursion.
		System.out.println();
		// Now recurse through each child
		if (!node.isLeaf())
			for (ClassificationNode child : node.getChildren())
				TSReturnsPAContributionExampleDB.traverseNodes(child, entirePeriod, table);
	}
};
