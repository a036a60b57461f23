/*
 * Builds a summary time series that splits the active return of a portfolio against a benchmark
 * into stock-selection parts and reports their realized risk, information ratio and t-stat. Stock
 * selection is the active cash return minus the factor return, and minus the market-timing
 * contribution when that is used, all divided by the portfolio reference value. Every contribution
 * column is linked with its own SummaryCarinoLinkerReducer, but all of these reducers wrap one
 * linker built from the portfolio and benchmark returns. Sampling is daily and reporting is at
 * ENTIRE frequency, and the finished table is printed through another example's printTable.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.FactorPAMarketTimingContributionAnalytic;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.InformationRatioAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.RealizedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TstatAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.SummaryCarinoLinkerReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Produces a summary table with stock selection contribution to return.
 * 
 */
public final class FactorPAStockSelectionContributionExampleDB {
	private FactorPAStockSelectionContributionExampleDB(){}
	public static void main(String[] args) throws TimeSeriesException {
        IDataController controller = ExampleUtil.getDataController();
        
        // Create a TimeSeriesContext, initializing it with the default asset analytics: base currency, price and exchange rate
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
        String folio = "Portfolio Example";
        context.setParameter("portfolioId", folio);
        String benchmarkId = "market.Sample Benchmark";
        String modelID = "US2TeltavoMH";
        FactorRiskModelAnalytic factorModel  = new FactorRiskModelLookup(modelID);
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic scaledBenchmark =AnalyticsUtils.getBenchmarkScaledToPortfolio(folio, benchmarkId);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(folio, benchmarkId);
        SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup("Portfolio Example"));
		// The benchmark scaled to the portfolio also serves as the market portfolio for the
		// market-timing contribution.
		AssetDoubleAnalytic marketPortfolio = scaledBenchmark;
		// The weighted cash return of the active holdings is the starting value from which the
		// factor and market-timing parts are subtracted.
		SummaryDoubleAnalytic activeBaseCurrencyReturn = new WeightedTotalValueAnalytic(activeHoldings, dailyReturn);
		List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();
		boolean useMarketTiming = true;
		SummaryDoubleAnalytic stockSelectionContribution;
		// With market timing, the factor return is taken on the residue holdings and timing is
		// subtracted as well, giving (active - factor - timing) / refValue. For example, 10,000,
		// 6,000, 1,000 and 1,000,000 give 0.003.
		if (useMarketTiming) {
			SummaryDoubleAnalytic marketTimingContribution = new FactorPAMarketTimingContributionAnalytic(factorModel, activeHoldings, marketPortfolio);
			AssetDoubleAnalytic residueHolding = AnalyticsUtils.getResidueHoldings(modelID, activeHoldings,  folio, benchmarkId);
			SummaryDoubleAnalytic factorContribution = new FactorReturnAnalytic(factorModel, residueHolding);
			stockSelectionContribution = new ScalarOperator(
					new ScalarOperator(
									new ScalarOperator(
											activeBaseCurrencyReturn, 
											factorContribution,
											ArithmeticOperator.SUBTRACT), 
									marketTimingContribution,
									ArithmeticOperator.SUBTRACT),
						refValue, ArithmeticOperator.DIVIDE);
		} else {
			// Without market timing, the factor return uses the full active holdings and only that
			// return is subtracted, so (10,000 - 6,000) / 1,000,000 gives 0.004.
			SummaryDoubleAnalytic factorContribution = new FactorReturnAnalytic(factorModel, activeHoldings);
			stockSelectionContribution = new ScalarOperator(new ScalarOperator(activeBaseCurrencyReturn, 
																		 factorContribution,
																		 ArithmeticOperator.SUBTRACT), refValue, ArithmeticOperator.DIVIDE);
		}
		// The portfolio and benchmark returns are built here only to feed the linker, and both are
		// divided by the portfolio reference value.
		PortfolioHoldings pf = new PortfolioHoldings("Portfolio Example");
        SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic( pf, dailyReturn), refValue, ArithmeticOperator.DIVIDE);
		SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic( scaledBenchmark, dailyReturn ), refValue, ArithmeticOperator.DIVIDE);
	    // One linker is shared by every SummaryCarinoLinkerReducer below, so all linked columns
	    // link against the same pair of returns.
	    CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);
	
	    // The over-weight and under-weight stock-selection contributions come from AnalyticsUtils
	    // for this portfolio, benchmark and model.
	    SummaryDoubleAnalytic overWeightContribution = AnalyticsUtils.getPortfolioOverWeightStkSelectionContribution(folio, benchmarkId, modelID);
	    SummaryDoubleAnalytic undWeightContribution = AnalyticsUtils.getPortfolioUnderWeightStkSelectionContribution(folio, benchmarkId, modelID);

        columns.add( new TSSummaryAnalyticColumn("pfAssetOverWeightContribution", overWeightContribution, null,
				new SummaryCarinoLinkerReducer(linker)));

		columns.add( new TSSummaryAnalyticColumn("pfAssetUndWeightContribution", undWeightContribution, null,
				new SummaryCarinoLinkerReducer(linker)));

		// pfAssetContribution adds the same two analytic objects used by the columns above and is
		// linked through its own reducer.
		columns.add( new TSSummaryAnalyticColumn(
				"pfAssetContribution", 
				new ScalarOperator(overWeightContribution, undWeightContribution, ArithmeticOperator.ADD),
				null,
				new SummaryCarinoLinkerReducer(linker)));
		
		
		// This column holds the stock-selection contribution of benchmark assets that the
		// portfolio does not hold.
		columns.add(new TSSummaryAnalyticColumn(
				"bhNotPfHoldContribution",
				AnalyticsUtils.getBenchmarkNoPortfolioHeldStkSelectionContribution(folio, benchmarkId, modelID),
				null,
				new SummaryCarinoLinkerReducer(linker)));

		
		columns.add( new TSSummaryAnalyticColumn("TotalAssetSelection", stockSelectionContribution,
				null,
				new SummaryCarinoLinkerReducer(linker)));

		// Risk, IR and t-stat all derive from stockSelectionContribution. Risk is its annualized
		// realized risk, IR combines it with a linked reducer and that risk, and the t-stat is
		// built from the IR alone. These three columns get no reducer.
		RealizedRiskSummaryAnalytic risk = new RealizedRiskSummaryAnalytic(stockSelectionContribution,RiskScalingType.ANNUALIZED);
		
		InformationRatioAnalytic ir = new InformationRatioAnalytic(stockSelectionContribution, new SummaryCarinoLinkerReducer(linker), risk);
		TstatAnalytic tStat =  new TstatAnalytic(ir);
		columns.add(new TSSummaryAnalyticColumn("stockSelectionRisk", risk));
		columns.add(new TSSummaryAnalyticColumn("stockSelectionIr", ir));
		columns.add(new TSSummaryAnalyticColumn("stockSelectionTstat", tStat));


		TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(
				columns);

		// Sampling is daily between the dates while reporting is at ENTIRE frequency, and the
		// trading days come from the risk model's dates.
		ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
		tsp.setTradingDayElementId("US2TeltavoMH");
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		tsp.setStartDate(new LocalDate("2009-05-31"));
		tsp.setEndDate(new LocalDate("2009-06-03"));
		tsp.setSamplingFrequency(Frequency.DAILY);
		tsp.setReportingFrequency(Frequency.ENTIRE);
		
		TimeSeriesSummaryTable table1 = 
				TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);
		
		TimeSeriesSummaryTableExampleDB.printTable(table1);


    }

	/**
	 * Prints the header and then the values of the first row key, each preceded by a bar. The
	 * table needs at least one row key, because next() on an empty iterator throws
	 * NoSuchElementException.
	 */
	public static void printSummaryRow(TimeSeriesSummaryTable table ){
		TimeSeriesRowKey<Object> key = table.getRowKeys().iterator().next();
		Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key); 
		int cols = row.getColumnCount();
		ExampleUtil.printSummaryRow(table.getHeaderRow());
		for (int i = 0; i < cols; i++) {
			Object value = row.getValue(i);
			System.out.print("|" + value);
		}
	}
}
