package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetBelongingAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.PortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.PortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAAssetStringDoubleWrapper;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSReturnBasedPAAssetTable;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.EntityWeightReducer;
import com.teltavo.ati.table.timeseries.reducer.SumReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * <p>
 * This class illustrates how to use the Time Series package to create a {@link TSReturnBasedPAAssetTable}.
 * A description of each constructed component is given within the code comments.
 * </p>
 * 
 */
@SuppressWarnings("unchecked")
public final class TSReturnsPAAssetTableExampleDB {

	/**
	 * Static entry points only; not meant to be instantiated.
	 */
	private TSReturnsPAAssetTableExampleDB() {}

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
		String portfolioName = "Portfolio Example";
		TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price",
				"Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
		context.setParameter("portfolioId", portfolioName);
		PortfolioHoldings pf = new PortfolioHoldings(portfolioName);

		// Next use a utility to create a new portfolio representing the scaled benchmark
		String benchmarkID = "market.Sample Benchmark";
		// The benchmark is scaled to the portfolio by name, so this must be the same name used for
		// the holdings and the context parameter.
		AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioName, benchmarkID);

		// Create an asset analytic to represent a stock's daily return. ATI returns are represented as new values minus
		// old values so if you need a percent or decimal you must divide the result
		AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();

		// Create the portfolio's and benchmark's beginning daily returns
		SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup(portfolioName));
		// Both returns divide by the same portfolio reference value, which keeps the benchmark
		// return on the portfolio's scale. For example, a weighted total of 2,000 over a reference
		// value of 100,000 gives 0.02.
		SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic(pf, dailyReturn), refValue, ArithmeticOperator.DIVIDE);
		SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn), refValue, ArithmeticOperator.DIVIDE);

		// Create a list to hold our table's columns
		List<TSReturnsPAColumn> columns = Lists.newArrayList();

		// Create the matching classification levels
		String sectorLevel = "Sectors";
		// These level names must match the level names in the GICS lookup.
		String indgLevel = "Industry Groups";
		String indLevel = "Industries";

		//
		// Add some columns to the table
		//

		// Add the portfolio contribution column
		ReturnBasedPAAnalytic assetReturn = new ReturnsPAAssetStringDoubleWrapper(dailyReturn);
		PortfolioContributionAnalytic portfolioContribution = new PortfolioContributionAnalytic(pf);
		PortfolioContributionAnalytic benchmarkContribution = new PortfolioContributionAnalytic(scaledBenchmark);
		// Operand order sets the sign: portfolio minus benchmark. Swapping the operands flips
		// every active contribution.
		ReturnBasedPAAnalytic activeContributionAnalytic = new ReturnsPADoubleOperator(portfolioContribution, benchmarkContribution, ArithmeticOperator.SUBTRACT);

		// Link the portfolio, benchmark and active contributions with Carino linkers of the matching type
		CarinoLinker pfReturnlinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.MANAGED);
		columns.add(new TSReturnsPAColumn("Portfolio Contribution(cum)", portfolioContribution, null, new CarinoLinkerReducer(pfReturnlinker), pfReturnlinker));
		CarinoLinker bhReturnlinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.BENCHMARK);
		columns.add(new TSReturnsPAColumn("Benchmark Contribution(cum)", benchmarkContribution, null, new CarinoLinkerReducer(bhReturnlinker), bhReturnlinker));
		// All three linkers share the same portfolio and benchmark return pair, and only the
		// PortfolioType differs. In each column, the linker given to the reducer is the same
		// instance passed as the last argument, so keep each pair together.
		CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);
		columns.add(new TSReturnsPAColumn("Active Contribution(cum)", activeContributionAnalytic, null, new CarinoLinkerReducer(linker), linker));

		// Add some weight columns
		ReturnBasedPAAnalytic portfolioWeight = new PortfolioWeightAnalytic(pf);
		ReturnBasedPAAnalytic benchmarkWeight = new PortfolioWeightAnalytic(scaledBenchmark);
		ReturnBasedPAAnalytic activeWeight = new ReturnsPADoubleOperator(portfolioWeight, benchmarkWeight, ArithmeticOperator.SUBTRACT);

		// Add some weight columns, reducing them with an average value then an entity weight reducer
		columns.add(new TSReturnsPAColumn("Portfolio Weight", portfolioWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0)), null));
		// Each weight column builds its own reducer instance.
		columns.add(new TSReturnsPAColumn("Benchmark Weight", benchmarkWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0)), null));
		columns.add(new TSReturnsPAColumn("Active Weight", activeWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0)), null));

		// Add column for asset returns.
		columns.add(new TSReturnsPAColumn("Asset Return", assetReturn, null, new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer()), null));
		// Add a second asset return column labelled buy-and-hold
		columns.add(new TSReturnsPAColumn("Asset Return(bh)", assetReturn, null, new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer()), null));
		// Add column for portfolio asset membership
		columns.add(new TSReturnsPAColumn("Portfolio asset", new ReturnsPAAssetStringDoubleWrapper(new AssetBelongingAnalytic(pf)), null, new TSRiskFactorTablePeriodReducer(new SumReducer()), null));
		// Add column for benchmark asset membership
		columns.add(new TSReturnsPAColumn("Benchmark asset", new ReturnsPAAssetStringDoubleWrapper(new AssetBelongingAnalytic(scaledBenchmark)), null, new TSRiskFactorTablePeriodReducer(new SumReducer()), null));
		// Create the Analytics used to combine the classifications

		ClassificationAnalytic clsf = new ClassificationLookup("GICS");

		ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
		ClassificationAnalytic indgrp = new SelectClassificationLevel(clsf, indgLevel);
		ClassificationAnalytic ind = new SelectClassificationLevel(clsf, indLevel);
		// The three levels were already selected from the lookup, so reassigning clsf here does
		// not affect them. The nesting adds sectors, then industry groups, then industries.
		clsf = new CombineClassifications(new CombineClassifications(sectors, indgrp), ind);

		// Create a table configuration
		PATableConfiguration config = new PATableConfiguration(clsf, true, columns,
				portfolioName, "market.Sample Benchmark");

		// The input parameters specify how the time series analysis should be performed: a single period spanning
		// the start and end dates. For more details on the ReportTsParameters, see the ReportTsParameters
		// documentation.

		ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
		// The id is read according to the element type set on the next line, so change the two
		// together.
		tsp.setTradingDayElementId("US2TeltavoMH");
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		tsp.setStartDate(new LocalDate("2009-05-31"));
		tsp.setEndDate(new LocalDate("2009-06-3"));

		// Create the time series portfolio accumulation table, with validations off. To keep it simple, don't handle
		// the exceptions individually in this example.
		TSReturnBasedPAAssetTable table = TableFactory.createTimeSeriesReturnsPAAssetTable(config, context, tsp, false);

		// Go through the data and display the table.
		System.out.print("Period");
		// "Period" is printed without a newline so it heads the first column of the header row.
		ExampleUtil.printSummaryRow(table.getHeaderRow());

		// Every asset seen anywhere in the range is requested for every period, so this prints
		// periods times assets rows.
		List<SinglePeriod> periodList = table.getTimeSeriesPeriodData().getPeriods();
		Set<Asset> allAssets = table.getAssetsInEntirePeriod();
		for (SinglePeriod period : periodList) {
			for (Asset asset : allAssets)
				TSReturnsPAAssetTableExampleDB.printAsset(asset, period, table);
		}
		// Exceptions are read from the table after all rows are printed. For an evaluation
		// exception, the analytic of the failing column is also printed to help locate it.
		for (RuntimeException exc : table.getExceptions()) {
			System.out.println(exc);
			if (exc instanceof TimeSeriesEvaluationException)
				System.out.println(((TimeSeriesEvaluationException) exc).getEvalEx().getColumn().getAnalytic());
		}
	}

	/**
	 * Prints one line per asset as start-end:symbol, followed by each column value after a '|', in
	 * column index order.
	 */
	public static void printAsset(Asset asset, SinglePeriod period, AbstractTable<TimeSeriesRowKey<Asset>, ?> table) {
		TimeSeriesRowKey<Asset> rowKey = new TimeSeriesRowKey<Asset>(period, asset);
		Table.Row<TimeSeriesRowKey<Asset>> row = table.getRow(rowKey);
		System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + '-' + rowKey.getKeyPeriod().getEndOfPeriod().toString() + ':' + rowKey.getKeyObject().getSymbol());
		int cols = row.getColumnCount();
		for (int i = 0; i < cols; i++) {
			System.out.print("|" + row.getValue(i));
		}
		System.out.println();
	}
	
	/**
	 * Walks the table's own row keys and labels each row with the period's previous trading day
	 * rather than its start and end.
	 */
	public static void printTable(AbstractTable<TimeSeriesRowKey<Asset>, ?> table) {
		System.out.print("Period");
		ExampleUtil.printSummaryRow(table.getHeaderRow());
		for (TimeSeriesRowKey<Asset> rowKey : table.getRowKeys()) {
			Table.Row<TimeSeriesRowKey<Asset>> row = table.getRow(rowKey);
			System.out.print(rowKey.getKeyPeriod().getPreviousTradingDay() + ":" + rowKey.getKeyObject().getSymbol());
			int cols = row.getColumnCount();
			for (int i = 0; i < cols; i++) {
				System.out.print("|" + row.getValue(i));
			}
			System.out.println();
		}
	}
};
