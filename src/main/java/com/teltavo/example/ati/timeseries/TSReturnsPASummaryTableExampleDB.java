/*
 * Builds two time-series summary tables for one portfolio against a benchmark from composed
 * summary analytics, then prints each table and any evaluation exceptions it collected. The first
 * table runs at daily frequency, with per-day return, trading effect, running cumulative return
 * and asset count columns. The same ReportTsParameters object is then switched to ENTIRE reporting
 * frequency, and a second column set reduces each series to one period value through cumulative,
 * Carino-linked, average and first/last reducers, plus risk, information ratio and t-stat. Both
 * tables share the context, the analytics and the date and trading-day settings.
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
import com.teltavo.ati.analytics.summary.AssetCountAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.InformationRatioAnalytic;
import com.teltavo.ati.analytics.summary.ItfRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.NullValueAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.RealizedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TradingEffectAnalytic;
import com.teltavo.ati.analytics.summary.TstatAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.CumulativeReturnAccumulator;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.SummaryCarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.ValueSeriesReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Example of generating a time-series summary table of Portfolio Returns for a specified date range. 
 * This example shows how to calculate Portfolio/Benchmark returns and append
 * Cumulative Return summary statistic to TS table.
 * 
 */
public final class TSReturnsPASummaryTableExampleDB {

	/**
	 * Private Constructor
	 */
	private TSReturnsPASummaryTableExampleDB() {
		// nothing to do
	}
	
	
	/**
	 * Method to execute portfolio returns example.
	 * @param args Command line arguments.
	 * @throws IOException 
	 * @throws TimeSeriesException 
	 */
	@SuppressWarnings("unchecked")
	public static void main(final String[] args) throws IOException, TimeSeriesException {
		
		// Get the data controller
		IDataController controller = ExampleUtil.getDataController();
		// Create TimeSeriesContext
		TimeSeriesContext context = new TimeSeriesContext(controller, 
				"USD", 
				"market.Price", 
				"Exchange Rate", 
				"market.Description", AssetReturnStrategy.GROSS_RETURN);
		// The portfolio ID goes to the context parameter, the holdings, the reference lookup and
		// every AnalyticsUtils call, so all of them must use the same string.
		String portfolioID = "Portfolio Example";
		String benchmarkID = "market.Sample Benchmark";				
		context.setParameter("portfolioId",portfolioID);
		PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
		// This scaled benchmark feeds both the benchmark weighted total and the benchmark asset
		// count, so both benchmark columns are computed over the same holdings.
		AssetDoubleAnalytic scaledBenchmark   = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID,benchmarkID); 
		AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
		// This reference value is the divisor for every return and trading-effect analytic below,
		// the benchmark ones included.
		SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(portfolioID));
		SummaryDoubleAnalytic folioAssetCount = new AssetCountAnalytic(pf);
		SummaryDoubleAnalytic benchmarkAssetCount = new AssetCountAnalytic(scaledBenchmark);
		//Daily returns
		SummaryDoubleAnalytic folioReturn  = new ScalarOperator(new WeightedTotalValueAnalytic(pf,dailyReturn), ref,ArithmeticOperator.DIVIDE);
		// The benchmark's weighted total is divided by the portfolio's reference value, not a
		// benchmark one, so both returns share one denominator; a weighted total of 1.2 over a
		// reference of 100 gives 0.012.
		SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark,dailyReturn), ref,ArithmeticOperator.DIVIDE);
		// Active return is portfolio minus benchmark return per day, e.g. 0.012 - 0.009 = 0.003.
		SummaryDoubleAnalytic activeReturn  = new ScalarOperator(folioReturn, benchmarkReturn,ArithmeticOperator.SUBTRACT);
		// The trading effect is wrapped with DoubleWrapper.ZERO as its null value before division.
		// The benchmark's trading effect on the next line is looked up by the raw benchmark ID
		// rather than the scaled benchmark, but is still divided by the portfolio reference.
		SummaryDoubleAnalytic folioTradingEffect  = new ScalarOperator(new NullValueAnalytic(new TradingEffectAnalytic(portfolioID),DoubleWrapper.ZERO), ref,ArithmeticOperator.DIVIDE);
		SummaryDoubleAnalytic benchmarkTradingEffect  = new ScalarOperator(new NullValueAnalytic(new TradingEffectAnalytic(benchmarkID),DoubleWrapper.ZERO), ref,ArithmeticOperator.DIVIDE);
		// Active trading effect is portfolio minus benchmark trading effect.
		SummaryDoubleAnalytic activeTradingEffect  = new ScalarOperator(folioTradingEffect, benchmarkTradingEffect,ArithmeticOperator.SUBTRACT);
		// Adds active trading effect to active return, e.g. 0.003 + 0.0005 = 0.0035; only the
		// trading-effect linker uses this sum.
		SummaryDoubleAnalytic teltavoActiveReturn = new ScalarOperator(activeReturn, activeTradingEffect,ArithmeticOperator.ADD);
		
		// Set up Time Series parameters
		ReportTsParameters tsp;
     	// Daily frequency gives the first table one row per trading day.
     	tsp = new ReportTsParameters(Frequency.DAILY);
		
		// Define the method to calculate the timeseries for (factor risk model)
		tsp.setTradingDayElementId("US2TeltavoMH");
		// Trading days come from the factor risk model element with this ID; both tables use it
		// because the same tsp object is reused.
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);	

		// Set the date range 
		tsp.setStartDate(new LocalDate("2009-05-31"));
		// The second table keeps this range; only the reporting frequency is changed later.
		tsp.setEndDate(new LocalDate("2009-06-03"));
		
		// create summary table columns
		List<TSSummaryAnalyticColumn<?>> summaryColumns = Lists.newArrayList();
		
		TSSummaryAnalyticColumn<Double> pfReturn = new TSSummaryAnalyticColumn<Double>("Portfolio Return(Daily)",folioReturn);
		TSSummaryAnalyticColumn<Double> pfAssetCount = new TSSummaryAnalyticColumn<Double>("Portfolio Asset Count",folioAssetCount);
		TSSummaryAnalyticColumn<Double> bhAssetCount = new TSSummaryAnalyticColumn<Double>("Benchmark Asset Count",benchmarkAssetCount);
		TSSummaryAnalyticColumn<Double> bmReturn = new TSSummaryAnalyticColumn<Double>("Benchmark Return(Daily)",benchmarkReturn);
		// Builds a separate ScalarOperator that computes the same subtraction as activeReturn.
		TSSummaryAnalyticColumn<Double> activeReturnCol = new TSSummaryAnalyticColumn<Double>("Active Return(Daily)",new ScalarOperator(folioReturn, benchmarkReturn,ArithmeticOperator.SUBTRACT));
		// Despite the column role, this shows the portfolio-only trading effect, not the active
		// one.
		TSSummaryAnalyticColumn<Double> tradingEffectCol = new TSSummaryAnalyticColumn<Double>("Portfolio Trading Effect(Daily)",folioTradingEffect);
		
		// The third argument is an accumulator, so each row shows a running cumulative figure
		// rather than that day's value.
		TSSummaryAnalyticColumn<Double> pfCumulativeReturn = new TSSummaryAnalyticColumn<Double>("Portfolio Return(cum)",folioReturn, new CumulativeReturnAccumulator());
		TSSummaryAnalyticColumn<Double> bmCumulativeReturn = new TSSummaryAnalyticColumn<Double>("Benchmark Return(cum)",benchmarkReturn, new CumulativeReturnAccumulator());
		// The add order sets the column order; the asset-count columns are built first but added
		// last.
		summaryColumns.add(pfReturn);
		summaryColumns.add(bmReturn);
		summaryColumns.add(activeReturnCol);
		summaryColumns.add(tradingEffectCol);
		summaryColumns.add(pfCumulativeReturn);
		summaryColumns.add(bmCumulativeReturn);
		summaryColumns.add(pfAssetCount);
		summaryColumns.add(bhAssetCount);
		
		// Create the summary table from the configuration
		TSSummaryTableConfiguration summaryConfig = new TSSummaryTableConfiguration(summaryColumns);
		// Evaluation errors are not thrown here. They are read back through getExceptions in
		// printException.
		TimeSeriesSummaryTable summaryTable = TableFactory.createTimeSeriesSummaryTable(summaryConfig, context, tsp, false);
		
		// Print out the summary Table
		TimeSeriesSummaryTableExample.printSummaryTable(summaryTable);
		
		// Runs after printing, so the table output comes first and the failures are listed below
		// it.
		printException(summaryTable);
		
		
		/*Cummulaion of all summary columns for entire period*/
		System.out.println("*********************Cummulation over entire period ************************************************");
		// Mutates the tsp object used for the first table, so the second table covers the same
		// range as one ENTIRE period. Build the first table before this call.
		tsp.setReportingFrequency(Frequency.ENTIRE);
		// This linker pairs portfolio and benchmark return as ACTIVE. Active return, both
		// contribution columns and both IR columns link through it, so changing its inputs changes
		// all of them.
		CarinoLinker linker = new CarinoLinker(folioReturn,benchmarkReturn,PortfolioType.ACTIVE);
		// This reducer wraps the shared linker and is reused by the active return and contribution
		// columns and by both information ratios.
		SummaryCarinoLinkerReducer reducer = new SummaryCarinoLinkerReducer(linker);
	
		SummaryDoubleAnalytic overWeightContribution = AnalyticsUtils.getOverWeightContribution(portfolioID, benchmarkID);
		// Over-weight chain: annualized realized risk of the contribution, then an information
		// ratio of the reduced contribution over that risk, then a t-stat built from that ratio.
		ItfRiskSummaryAnalytic overWeigthRisk = new RealizedRiskSummaryAnalytic(overWeightContribution,RiskScalingType.ANNUALIZED);
		InformationRatioAnalytic overWeightIr = new InformationRatioAnalytic(overWeightContribution, reducer, overWeigthRisk);
		SummaryDoubleAnalytic overWeightTstat = new TstatAnalytic(overWeightIr);
		
		//create summary columns
		TSSummaryAnalyticColumn<Double> pfCumReturn = new TSSummaryAnalyticColumn<Double>("Portfolio Return(cum)",folioReturn, null,new CumulativeReturnReducer());
		// A null accumulator plus a reducer yields one cumulative value for the whole period
		// instead of a running figure.
		TSSummaryAnalyticColumn<Double> bhCumReturn = new TSSummaryAnalyticColumn<Double>("Benchmark Return(cum)",benchmarkReturn, null,new CumulativeReturnReducer());
		// The fourth argument is the reducer and the fifth the linker; this column uses the shared
		// pair.
		TSSummaryAnalyticColumn<Double> activeReturnCum = new TSSummaryAnalyticColumn<Double>("Active Return(cum)",activeReturn,null,reducer,linker);
		// Trading effect is linked against the active return and teltavoActiveReturn, not against
		// the portfolio and benchmark returns, so its cumulative value is on the same basis as the
		// trading-adjusted active return.
		CarinoLinker tradingEffectLinker = new CarinoLinker(activeReturn, teltavoActiveReturn,PortfolioType.ACTIVE);
		// The column value is the portfolio-only trading effect, but it is linked through its own
		// linker and reducer, not the shared ones.
		TSSummaryAnalyticColumn<Double> tradingEffectCum = new TSSummaryAnalyticColumn<Double>("Trading Effect(cum)",folioTradingEffect,null,new SummaryCarinoLinkerReducer(tradingEffectLinker),tradingEffectLinker);
		// AverageValueReducer collapses the daily series to its average. Each contribution weight
		// and count column up to the over-weight column uses it.
		TSSummaryAnalyticColumn<Double> positiveContributionWeightCol = new TSSummaryAnalyticColumn<Double>("PositiveRelativeContributionWeight",AnalyticsUtils.getPositiveRelativeContributorsWeight(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> negitiveContributionWeightCol=new TSSummaryAnalyticColumn<Double>("NegativeRelativeContributionWeight",AnalyticsUtils.getNegativeRelativeContributorsWeight(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> positveContributionCountCol=new TSSummaryAnalyticColumn<Double>("PositiveRelativeContributionAssetCount",AnalyticsUtils.getPositiveRelativeContributorsAssetCount(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> negContributionCountCol=new TSSummaryAnalyticColumn<Double>("NegativeRelativeContributionAssetCount",AnalyticsUtils.getNegativeRelativeContributorsAssetCount(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> outperformWeightCol=new TSSummaryAnalyticColumn<Double>("outPerfomersWeight",AnalyticsUtils.getOutPerfomersWeight(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> underperformWeightCol = new TSSummaryAnalyticColumn<Double>("underPerfomersWeight",AnalyticsUtils.getUnderPerfomersWeight(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> outperformAssetCountCol = new TSSummaryAnalyticColumn<Double>("outperformAssetCount",AnalyticsUtils.getOutPerfomersAssetCount(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> underperformAssetCountCol = new TSSummaryAnalyticColumn<Double>("underperformAssetCount",AnalyticsUtils.getUnderPerfomersAssetCount(portfolioID,benchmarkID),null,new AverageValueReducer());
		TSSummaryAnalyticColumn<Double> overWeightCumContributionCol = new TSSummaryAnalyticColumn<Double>("overWeightContribution",overWeightContribution,null,reducer,linker);	
		// No reducer is passed because overWeightIr already holds the shared reducer; the linker
		// is still supplied. The t-stat column follows the same pattern.
		TSSummaryAnalyticColumn<Double> overWeightIRCol = new TSSummaryAnalyticColumn<Double>("overWeightIR",overWeightIr,null,null,linker);	
		TSSummaryAnalyticColumn<Double> overWeightTstatCol = new TSSummaryAnalyticColumn<Double>("overWeightTstat",overWeightTstat,null,null,linker);	
		TSSummaryAnalyticColumn<Double> underWeightCumContributionCol = new TSSummaryAnalyticColumn<Double>("underWeightContribution",AnalyticsUtils.getUnderWeightContribution(portfolioID, benchmarkID),null,reducer,linker);
		// FIRST and LAST take the asset count on the first and last day of the range, so four
		// columns report start and end counts for portfolio and benchmark.
		TSSummaryAnalyticColumn<Double> portfolioNamesAtStart = new TSSummaryAnalyticColumn<Double>("portfolioNamesAtStart", folioAssetCount,null,new ValueSeriesReducer(ValueSeriesReducer.Operator.FIRST));
		TSSummaryAnalyticColumn<Double> portfolioNamesAtEnd = new TSSummaryAnalyticColumn<Double>("portfolioNamesAtEnd", folioAssetCount,null,new ValueSeriesReducer(ValueSeriesReducer.Operator.LAST));
		TSSummaryAnalyticColumn<Double> benchmarkNamesAtStart = new TSSummaryAnalyticColumn<Double>("benchmarkNamesAtStart", benchmarkAssetCount,null,new ValueSeriesReducer(ValueSeriesReducer.Operator.FIRST));
		TSSummaryAnalyticColumn<Double> benchmarkNamesAtEnd = new TSSummaryAnalyticColumn<Double>("benchmarkNamesAtEnd", benchmarkAssetCount,null,new ValueSeriesReducer(ValueSeriesReducer.Operator.LAST));
	
		// Active-return risk and information ratio are built the same way as the over-weight pair,
		// with the shared reducer as the IR numerator reducer.
		RealizedRiskSummaryAnalytic realizedRisk = new RealizedRiskSummaryAnalytic(activeReturn,RiskScalingType.ANNUALIZED);
		InformationRatioAnalytic ir = new InformationRatioAnalytic(activeReturn, reducer, realizedRisk);
		// Collect the columns for the entire-period table
		summaryColumns = Lists.newArrayList();
	
		summaryColumns.add(pfCumReturn);
		summaryColumns.add(bhCumReturn);
		summaryColumns.add(activeReturnCum);
		summaryColumns.add(tradingEffectCum);
		// These two columns use the raw TSSummaryAnalyticColumn type, which is why main suppresses
		// unchecked warnings.
		summaryColumns.add(new TSSummaryAnalyticColumn("active Pf Realized Risk",realizedRisk));
		summaryColumns.add(new TSSummaryAnalyticColumn("active pf ir",ir));
		summaryColumns.add(positiveContributionWeightCol);
		summaryColumns.add(negitiveContributionWeightCol);
		summaryColumns.add(positveContributionCountCol);
		summaryColumns.add(negContributionCountCol);
		summaryColumns.add(outperformWeightCol);
		summaryColumns.add(underperformWeightCol);
		summaryColumns.add(outperformAssetCountCol);
		summaryColumns.add(underperformAssetCountCol);
		summaryColumns.add(overWeightCumContributionCol);
		summaryColumns.add(overWeightIRCol);
		summaryColumns.add(overWeightTstatCol);
		summaryColumns.add(underWeightCumContributionCol);
		summaryColumns.add(portfolioNamesAtStart);
		summaryColumns.add(portfolioNamesAtEnd);
		summaryColumns.add(benchmarkNamesAtStart);
		summaryColumns.add(benchmarkNamesAtEnd);

		// A new configuration and table replace the first ones; nothing from the earlier table
		// object is carried over except what tsp and context hold.
		summaryConfig = new TSSummaryTableConfiguration(summaryColumns);
		summaryTable = TableFactory.createTimeSeriesSummaryTable(summaryConfig, context, tsp,false);
		
		// Print out the summary Table
		TimeSeriesSummaryTableExample.printSummaryTable(summaryTable);
	
		printException(summaryTable);
		
	}


	/**
	 * Prints the exceptions raised while evaluating the table.
	 * @param summaryTable the evaluated summary table
	 */
	private static void printException(TimeSeriesSummaryTable summaryTable) {
		// Prints each collected exception. For a TimeSeriesEvaluationException it also prints the
		// analytic of the failing column, so a maintainer can see which composed analytic failed.
		for(RuntimeException exc : summaryTable.getExceptions()){
			System.out.println(exc);
			if(exc instanceof TimeSeriesEvaluationException){
				System.out.println(((TimeSeriesEvaluationException)exc).getEvalEx().getColumn().getAnalytic());
			}
		}
	}

}
