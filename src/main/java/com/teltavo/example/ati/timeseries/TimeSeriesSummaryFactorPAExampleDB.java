/*
 * Runs a daily factor performance-attribution report for one portfolio against a scaled benchmark,
 * then a single whole-period summary of the same returns. main builds a shared TimeSeriesContext
 * and a graph of analytics: per-holding base-currency returns are weighted into totals, divided by
 * the portfolio reference value and combined with trading effects, and many columns reuse these
 * same objects. The first column list goes to TableFactory with daily report parameters and is
 * printed. A new list then gets columns with reducers and Carino linkers, and a second table over
 * one ENTIRE period is printed by printSummaryRow, which reads only its first row.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.BayesianRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorPAMarketTimingContributionAnalytic;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.NullValueAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.PredictedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.RealizedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.RiskFreeRateLookup;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.summary.TradingEffectAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.CumulativeReturnAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AnnualizedReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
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

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * This program is a simple example on how to use the Timeseries ATI.  
 * It creates a {@link TimeSeriesSummaryTable} and prints a small selection of analytics.  
 * 
 */
public final class TimeSeriesSummaryFactorPAExampleDB
{
    /** The logger for this class */
    private static final Logger LOG = Logger.getLogger(TimeSeriesSummaryFactorPAExampleDB.class);

    private TimeSeriesSummaryFactorPAExampleDB()
    {
        // prevent instantiation
    }

    /**
     * Builds every analytic once and uses it in two table configurations; the second list is a new
     * ArrayList, so reassigning columns leaves the list held by the first config untouched.
     */
    public static void main(String[] args) throws TimeSeriesException
    {
        LOG.info("run example");
	    // Get the IDataController from the example utility
        IDataController controller = ExampleUtil.getDataController();
	    // create a TimeSeries context
	    // this context can be used multiple time
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description",
                AssetReturnStrategy.GROSS_RETURN);
        // The same portfolio id string goes to the context parameter, the holdings, the benchmark
        // helpers, the reference value and the trading effect, so all of them follow this one
        // variable.
        String folio = "Portfolio Example";
        context.setParameter("portfolioId", folio);
        String benchmarkId = "market.Sample Benchmark";
        // modelID feeds the factor risk model lookup used by the attribution and variance
        // analytics; the report parameters and the residue-holdings call repeat the same id as
        // literals.
        String modelID="US2TeltavoMH";
        FactorRiskModelAnalytic factorModel = new FactorRiskModelLookup(modelID);
        PortfolioHoldings pf = new PortfolioHoldings(folio);
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();

        // Benchmark holdings scaled by the helper against the portfolio; the result is both the
        // market portfolio for market timing and the weights for the benchmark return and
        // variance.
        AssetDoubleAnalytic scaledBenchmark=AnalyticsUtils.getBenchmarkScaledToPortfolio(folio, benchmarkId);
        //active holdings, or the portfolio itself when there is no benchmark
        AssetDoubleAnalytic activeHoldings=(benchmarkId!=null)?AnalyticsUtils.getActiveHoldings(folio, benchmarkId):pf;
        //the reference value is taken from the portfolio
        SummaryDoubleAnalytic refValue=new PortfolioReferenceValue(new PortfolioLookup(folio));
        
        AssetDoubleAnalytic marketPortfolio=scaledBenchmark;
        // Weighting dailyReturn by each holding set gives a base-currency total per period for the
        // portfolio, the scaled benchmark and the active holdings; these become returns only after
        // the division by refValue below.
        SummaryDoubleAnalytic folioBaseCurrencyReturn=new WeightedTotalValueAnalytic(pf,dailyReturn);
        SummaryDoubleAnalytic bhBaseCurrencykReturn=new WeightedTotalValueAnalytic(scaledBenchmark,dailyReturn);
        SummaryDoubleAnalytic activeBaseCurrencyReturn=new WeightedTotalValueAnalytic(activeHoldings,dailyReturn);

        SummaryDoubleAnalytic baseCurrencyActiveReturn=new ScalarOperator(folioBaseCurrencyReturn,bhBaseCurrencykReturn,ArithmeticOperator.SUBTRACT);

        // Dividing by the portfolio reference value turns each total into a return, e.g. 2,000
        // over a reference value of 1,000,000 gives 0.002; the benchmark and active totals use the
        // portfolio's value too, so all three share one scale.
        SummaryDoubleAnalytic folioReturn=new ScalarOperator(folioBaseCurrencyReturn,refValue,ArithmeticOperator.DIVIDE);
        SummaryDoubleAnalytic benchmarkReturn=new ScalarOperator(bhBaseCurrencykReturn,refValue,ArithmeticOperator.DIVIDE);
        SummaryDoubleAnalytic activeReturn=new ScalarOperator(activeBaseCurrencyReturn,refValue,ArithmeticOperator.DIVIDE);

        // Each trading effect is wrapped in NullValueAnalytic with DoubleWrapper.ZERO as its
        // fallback and then scaled by the same reference value; the active trading effect is the
        // portfolio one minus the benchmark one.
        SummaryDoubleAnalytic folioTradingEffect=new ScalarOperator(new NullValueAnalytic(new TradingEffectAnalytic(folio),DoubleWrapper.ZERO),refValue,ArithmeticOperator.DIVIDE);
        SummaryDoubleAnalytic benchmarkTradingEffect=new ScalarOperator(new NullValueAnalytic(new TradingEffectAnalytic(benchmarkId),DoubleWrapper.ZERO),refValue,ArithmeticOperator.DIVIDE);
        SummaryDoubleAnalytic activeTradingEffect=new ScalarOperator(folioTradingEffect,benchmarkTradingEffect,ArithmeticOperator.SUBTRACT);
        
        // Adding the trading effect to each return gives a second pair of portfolio and benchmark
        // returns, and their difference is the active return that the trading-effect and
        // active-return linkers in the second table are built on.
        SummaryDoubleAnalytic teltavoFolioReturn=new ScalarOperator(folioReturn,folioTradingEffect,ArithmeticOperator.ADD);
        SummaryDoubleAnalytic teltavoBenchmarkReturn=new ScalarOperator(benchmarkReturn,benchmarkTradingEffect,ArithmeticOperator.ADD);
        SummaryDoubleAnalytic teltavoActiveReturn=new ScalarOperator(teltavoFolioReturn,teltavoBenchmarkReturn,ArithmeticOperator.SUBTRACT);
        

        // this example populates the configuration programmatically
        List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();
        
        // When false, the else branch splits active return into factor and specific parts only,
        // with factor exposure taken on activeHoldings instead of residue holdings.
        boolean useMarketTiming=true;

        // Risk-free rate in USD, the same currency as the context base currency.
        columns.add(new TSSummaryAnalyticColumn<>("RISK_FREE_RATE", new RiskFreeRateLookup("USD")));
        columns.add(new TSSummaryAnalyticColumn<>("Portfolio Return",folioReturn));
        columns.add(new TSSummaryAnalyticColumn<>("Teltavo Portfolio Return",teltavoFolioReturn));
        // Only the accumulator is set, so this column shows the running cumulative portfolio
        // return row by row; the two nulls leave the reducer and the linker unset.
        columns.add(new TSSummaryAnalyticColumn<>("Portfolio Return (cum)",folioReturn,new CumulativeReturnAccumulator(), null, null));
        columns.add(new TSSummaryAnalyticColumn<>("Benchmark Return",benchmarkReturn));
        columns.add(new TSSummaryAnalyticColumn<>("Teltavo Benchmark Return",teltavoBenchmarkReturn));
        columns.add(new TSSummaryAnalyticColumn<>("Active Return",activeReturn));
        columns.add(new TSSummaryAnalyticColumn<>("Active Trading Effect",activeTradingEffect));
        

        // Active returns of separate periods do not sum to the difference of compounded returns,
        // so the Carino linker built from portfolio and benchmark returns adjusts each period
        // before SumAccumulator adds them up.
        CarinoLinker retlinker=new CarinoLinker(folioReturn,benchmarkReturn,PortfolioType.ACTIVE);
        columns.add(new TSSummaryAnalyticColumn<>("Active Return(cum)",activeReturn,new SumAccumulator(), null, retlinker));

        // split the active return into factor and specific contributions,
        // optionally with a market timing contribution
        if (useMarketTiming){
            // Market timing is built from the factor model, the active holdings and the scaled
            // benchmark as market portfolio; it stays an unscaled total and is divided by refValue
            // only inside the column, because the raw value is subtracted again below.
            SummaryDoubleAnalytic marketTimingContribution=new FactorPAMarketTimingContributionAnalytic(factorModel,activeHoldings,marketPortfolio);            
            columns.add(new TSSummaryAnalyticColumn<>("MarketTimingContribution",new ScalarOperator(marketTimingContribution,refValue,ArithmeticOperator.DIVIDE)));

            AssetDoubleAnalytic residueHolding=AnalyticsUtils.getResidueHoldings("US2TeltavoMH", activeHoldings, "Portfolio Example", "market.Sample Benchmark");
            // Factor contribution is taken on the residue holdings from the helper, not on the
            // active holdings directly.
            SummaryDoubleAnalytic factorContribution=new FactorReturnAnalytic(factorModel,residueHolding);
            columns.add(new TSSummaryAnalyticColumn<>("factorContribution",new ScalarOperator(factorContribution,refValue,ArithmeticOperator.DIVIDE)));
            
            // Specific contribution is the active total minus both the factor and market timing
            // contributions, worked in totals and divided by refValue only afterwards, e.g. 5,000
            // − 3,000 − 500 = 1,500, which over 1,000,000 gives 0.0015.
            SummaryDoubleAnalytic stockSelectionContribution=new ScalarOperator(
                new ScalarOperator(activeBaseCurrencyReturn,factorContribution,ArithmeticOperator.SUBTRACT),marketTimingContribution,ArithmeticOperator.SUBTRACT);
            columns.add(new TSSummaryAnalyticColumn<>("specificContribution",new ScalarOperator(stockSelectionContribution,refValue,ArithmeticOperator.DIVIDE)));
        
        } else {
            SummaryDoubleAnalytic factorContribution=new FactorReturnAnalytic(factorModel,activeHoldings);
            columns.add(new TSSummaryAnalyticColumn<>("factorContribution",new ScalarOperator(factorContribution,refValue,ArithmeticOperator.DIVIDE)));
            
            // Without market timing the specific contribution is the active total minus the factor
            // contribution alone.
            SummaryDoubleAnalytic stockSelectionContribution=new ScalarOperator(activeBaseCurrencyReturn,factorContribution,ArithmeticOperator.SUBTRACT);
            columns.add(new TSSummaryAnalyticColumn<>("specificContribution",new ScalarOperator(stockSelectionContribution,refValue,ArithmeticOperator.DIVIDE)));
         
        }
        // These variances are the raw model outputs, not divided by the squared reference value as
        // the variance in the second table is.
        columns.add(new TSSummaryAnalyticColumn<Double>("Pf  Variance", new TotalVarianceAnalytic(factorModel, pf)));
        columns.add(new TSSummaryAnalyticColumn<Double>("bh  Variance", new TotalVarianceAnalytic(factorModel, scaledBenchmark)));
        TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

	    // create a time series parameters for the report
	    // use the frequency DAILY
	    // the tradingDayElementId will be used as the factor risk model lookup id
	    ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
	    // Trading days come from the factor risk model with this id, which equals modelID.
	    tsp.setTradingDayElementId("US2TeltavoMH");
		tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		tsp.setStartDate(new LocalDate("2009-05-31"));
		tsp.setEndDate(new LocalDate("2009-06-03"));
		// Kept in a local because the risk-free reducer of the second table is given the same
		// frequency.
		Frequency samplingFrequency = Frequency.DAILY;
	    tsp.setSamplingFrequency(samplingFrequency);

        // creates the table and print it
        TimeSeriesSummaryTable table1 = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);
        // Prints table1 with the table printer of TimeSeriesSummaryTableExampleDB.
        TimeSeriesSummaryTableExampleDB.printTable(table1);
        
        //for the cumulative along the entire period on same context.
        System.out
                .println("*********************Cummulation over entire period ************************************************");
        //create new summary columns with the reducers that will do the cumulative
        columns = Lists.newArrayList();
        // This column has no accumulator; its reducer turns the per-period risk-free rates into
        // one cumulative figure, given the daily sampling frequency.
        columns.add(new TSSummaryAnalyticColumn<>("RISK_FREE_RATE(cum)",new RiskFreeRateLookup("USD"), null, new AnnualizedReturnReducer(samplingFrequency, ReturnScalingType.CUMULATIVE)));
        // CumulativeReturnReducer collapses the period's returns into one compounded figure for
        // the single summary row.
        columns.add(new TSSummaryAnalyticColumn<>("Portfolio Return(cum)",folioReturn, null, new CumulativeReturnReducer()));
        columns.add(new TSSummaryAnalyticColumn<>("Benchmark Return(cum)",benchmarkReturn, null, new CumulativeReturnReducer()));
        CarinoLinker linker=new CarinoLinker(folioReturn,benchmarkReturn,PortfolioType.ACTIVE);
        // The same linker goes both into SummaryCarinoLinkerReducer and into the column, so the
        // reduced active return is linked with the portfolio and benchmark returns it is defined
        // from.
        columns.add(new TSSummaryAnalyticColumn<>("Active Return Return(cum)",activeReturn, null, new SummaryCarinoLinkerReducer(linker),linker));
        
        // The active trading effect is linked between activeReturn and the active return that
        // includes trading effects.
        CarinoLinker tradingEffectLinker=new CarinoLinker(activeReturn,teltavoActiveReturn,PortfolioType.ACTIVE);
        columns.add(new TSSummaryAnalyticColumn<>("Active Trading Effect",activeTradingEffect, null, new SummaryCarinoLinkerReducer(tradingEffectLinker),tradingEffectLinker));

        columns.add(new TSSummaryAnalyticColumn<>("Teltavo Portfolio Return(cum)",teltavoFolioReturn, null, new CumulativeReturnReducer()));
        columns.add(new TSSummaryAnalyticColumn<>("Teltavo Benchmark Return(cum)",teltavoBenchmarkReturn, null, new CumulativeReturnReducer()));
        
        CarinoLinker teltavoLinker=new CarinoLinker(teltavoFolioReturn,teltavoBenchmarkReturn,PortfolioType.ACTIVE);

        columns.add(new TSSummaryAnalyticColumn<>("Teltavo Active Return Return(cum)",teltavoActiveReturn, null, new SummaryCarinoLinkerReducer(teltavoLinker),teltavoLinker));

        // Dividing the total variance by the squared reference value puts it on the scale of
        // squared returns, e.g. 400,000,000 over 1,000,000² gives 0.0004, a risk of 0.02.
        SummaryDoubleAnalytic refSqr=new ScalarOperator(refValue,DoubleWrapper.TWO,ArithmeticOperator.POWER);
        SummaryDoubleAnalytic variance=new ScalarOperator(new TotalVarianceAnalytic(factorModel,pf),refSqr,ArithmeticOperator.DIVIDE);
        // Predicted risk comes from the model variance and realized risk from the portfolio return
        // series, both annualized; the Bayesian column combines the two with a half-life of two.
        PredictedRiskSummaryAnalytic predictedRisk=new PredictedRiskSummaryAnalytic(variance, RiskScalingType.ANNUALIZED);
        RealizedRiskSummaryAnalytic realizedRisk=new RealizedRiskSummaryAnalytic(folioReturn,RiskScalingType.ANNUALIZED);
        columns.add(new TSSummaryAnalyticColumn<>("Pf Predicted Risk",predictedRisk));
        columns.add(new TSSummaryAnalyticColumn<>("Pf Realized Risk",realizedRisk));
        DoubleWrapper bayesianHalfLife=DoubleWrapper.TWO;
        columns.add(new TSSummaryAnalyticColumn<>("Pf Baysian Risk",new BayesianRiskSummaryAnalytic(predictedRisk,realizedRisk,bayesianHalfLife)));

        // Frequency.ENTIRE gives one period over the whole window while returns are still sampled
        // daily, so printSummaryRow only needs the first row; this window starts earlier than the
        // one of table1.
        ReportTsParameters reportTs = new ReportTsParameters(Frequency.ENTIRE);
        reportTs.setTradingDayElementId("US2TeltavoMH");
        reportTs.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
        reportTs.setStartDate(new LocalDate("2009-05-29"));
        reportTs.setEndDate(new LocalDate("2009-06-03"));
        reportTs.setSamplingFrequency(Frequency.DAILY);

        config = new TSSummaryTableConfiguration(columns);

        // Built on the same context as table1, so the data controller is reused.
        TimeSeriesSummaryTable table2 = TableFactory.createTimeSeriesSummaryTable(config, context, reportTs, false);
        printSummaryRow(table2);
    }
    /**
     * Prints the header row, then the values of the first row, each after a bar; an empty table
     * makes next() throw NoSuchElementException, and no line break follows the values.
     */
    public static void printSummaryRow(TimeSeriesSummaryTable table)
    {
        TimeSeriesRowKey<Object> key = table.getRowKeys().iterator().next();
        Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
        int cols = row.getColumnCount();
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        for (int i = 0; i < cols; i++)
        {
            Object value = row.getValue(i);
            System.out.print("|" + value);
        }
    }
}
