/*
 * Builds and prints a time-series factor performance-attribution table for the active position of
 * a portfolio against a benchmark, broken down by the common factors of a factor risk model.
 * Holdings and daily returns feed weighted totals. These totals are divided by the portfolio
 * reference value to give returns, and the returns drive one Carino linker shared by the linked
 * columns. Risk analytics form a chain: scaled variance gives predicted risk, scaled contribution
 * gives realized risk, and both are blended into a Bayesian risk that the IR and t-stat then use.
 * After the table is created, each period's rows are walked through the decomposition scheme, and
 * the table's exceptions are printed last.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.performanceattribution.FactorPABayesianRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAInfoRatioAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPredictedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPARealizedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAScaleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPATstatAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAVarianceAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSFactorBasedPADecomConfiguration;
import com.teltavo.ati.table.timeseries.TSFactorPAColumn;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesFactorPATable;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationScheme;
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
 * Produces the bayesian risk time series table aligned by period.
 * 
 */
public final class FactorPAReturnDecompTableExampleDB {
	/**
	 * The private constructor keeps the class from being instantiated, so main is its only entry
	 * point.
	 */
	private FactorPAReturnDecompTableExampleDB(){}
    public static void main(String args[]) throws IOException, TimeSeriesException {
        // The data controller from ExampleUtil is the data source for every analytic evaluated
        // through the context below.
        IDataController controller = ExampleUtil.getDataController();
        
        String portfolioId = "Portfolio Example";
        // The same benchmark id serves both for the active holdings and for scaling the benchmark
        // to the portfolio.
        String benchmarkId = "market.Sample Benchmark";
        
        // Create a TimeSeriesContext, initializing it with the default asset analytics: base currency, price and exchange rate
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
        // Set the portfolio context reference to the portfolio, as we will be using portfolio as part of the time series calculation
        context.setParameter("portfolioId", portfolioId);

    
        // The reference value is the divisor that turns cash amounts into returns; a weighted cash
        // return of 5,000 on a reference value of 1,000,000 becomes 0.005.
        SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup("Portfolio Example"));
        PortfolioHoldings pf = new PortfolioHoldings("Portfolio Example");
    
       
        // Get portfolio active holdings - either the portfolio itself or computed as pf - bm
        AssetDoubleAnalytic activeHoldings = 
        		benchmarkId == null ? pf: AnalyticsUtils.getActiveHoldings(portfolioId, benchmarkId);
        // Daily base currency return
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
        // The benchmark holdings are rescaled to the portfolio, so its weighted return is in the
        // same cash units as the portfolio's and can be divided by the same reference value.
        AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioId, benchmarkId);
        SummaryDoubleAnalytic folioBaseCurrencyReturn = new WeightedTotalValueAnalytic(pf, dailyReturn);
		SummaryDoubleAnalytic bhBaseCurrencykReturn = new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn);
		// Both returns use the portfolio reference value as divisor and become the return pair
		// that the Carino linker is built from.
		SummaryDoubleAnalytic folioReturn = new ScalarOperator(folioBaseCurrencyReturn, refValue, ArithmeticOperator.DIVIDE);
		SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(bhBaseCurrencykReturn, refValue, ArithmeticOperator.DIVIDE);

        // Contribution scaled by the portfolio reference value
        PAFactorAnalytic cashContribution = new FactorPAPortfolioContributionAnalytic(
                activeHoldings);
        // The contribution scaled by refValue feeds the Contribution column, realized risk, IR and
        // t-stat, so changing its scaling changes all four.
        PAFactorAnalytic contribution = new FactorPAScaleAnalytic(cashContribution, refValue);
        
        // Retrieve the decomposition scheme to be used.
        FactorRiskModelAnalytic frm = new FactorRiskModelLookup("US2TeltavoMH");
        
        // The common-factor scheme of the risk model defines the tree of rows that is walked when
        // printing.
        ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);

        // This flag goes into the table configuration together with marketPortfolio, which here
        // names the same benchmark as the active comparison.
        boolean computeMarketTiming = true;
        String marketPortfolio = "market.Sample Benchmark";
        
        // ENTIRE frequency reports the whole date range as one period, and the trading days are
        // drawn from the risk model's dates.
        ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
        // Use the factor risk model as a date pool
        tsp.setTradingDayElementId("US2TeltavoMH");
        
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
        // Set the start and end date for the table.
        tsp.setStartDate(new LocalDate("2009-05-31"));
        tsp.setEndDate(new LocalDate("2009-06-03"));
        
		List<TSFactorPAColumn> columns = Lists.newArrayList();

        
        // The linker is built from the portfolio and benchmark returns in ACTIVE mode. The same
        // instance is wrapped by three CarinoLinkerReducer objects and passed to three columns, so
        // all linking uses one return pair.
        CarinoLinker linker = new CarinoLinker(folioReturn,
        		benchmarkReturn, PortfolioType.ACTIVE);
        
       
        // Variance is quadratic in holdings, so it is scaled by refValue squared, built with POWER
        // and TWO. A reference value of 1,000 gives 1,000,000.
        SummaryDoubleAnalytic refSqr = new ScalarOperator(refValue, DoubleWrapper.TWO, ArithmeticOperator.POWER);
        PAFactorAnalytic variance = new FactorPAScaleAnalytic(new FactorPAVarianceAnalytic(activeHoldings), refSqr);
        FactorPAPredictedRiskAnalytic predictedRisk = new FactorPAPredictedRiskAnalytic(variance, RiskScalingType.ANNUALIZED);
        SummaryDoubleAnalytic bayesianHalfLife = new DoubleWrapper(2.0);
        // Realized risk comes from the scaled contribution and is annualized, like predicted risk,
        // so both inputs to the Bayesian risk share one scaling.
        FactorPARealizedRiskAnalytic realizedRisk = new FactorPARealizedRiskAnalytic(contribution, RiskScalingType.ANNUALIZED);
        // The Bayesian risk blends predicted and realized risk with the half-life of 2.0 set
        // above, and it is the risk input for both IR and t-stat.
        FactorPABayesianRiskAnalytic bayesianRisk = new FactorPABayesianRiskAnalytic(predictedRisk, realizedRisk, bayesianHalfLife);
        // IR and t-stat take the same three inputs: contribution, a Carino reducer over the shared
        // linker, and the Bayesian risk.
        PAFactorAnalytic ir = new FactorPAInfoRatioAnalytic(contribution, new CarinoLinkerReducer(linker), bayesianRisk);
        PAFactorAnalytic tstat = new FactorPATstatAnalytic(contribution, new CarinoLinkerReducer(linker), bayesianRisk);
        
        
        // The Contribution column passes its Carino reducer as the fourth argument and the linker
        // as the fifth, and leaves the third argument null.
        columns.add(
				new TSFactorPAColumn("Contribution", contribution, null, new CarinoLinkerReducer(linker), linker));

        // The risk columns use the short constructor, with no reducer or linker.
        columns.add(
				new TSFactorPAColumn("Predicted Risk", predictedRisk));
        columns.add(
				new TSFactorPAColumn("Realized Risk", realizedRisk));
        columns.add(
				new TSFactorPAColumn("Bayesian Risk", bayesianRisk));
        // The IR and t-stat columns pass only the linker, because their reducers are already
        // inside the analytics.
        columns.add(
				new TSFactorPAColumn("IR",  ir, null, null, linker));
        columns.add(
				new TSFactorPAColumn("T-stat", tstat, null, null, linker));
        
       
        
        // The configuration gathers the model, portfolio, benchmark, scheme, market-timing flag,
        // market portfolio and columns, with null as the fourth argument.
        TSFactorBasedPADecomConfiguration config = new TSFactorBasedPADecomConfiguration(
				frm, portfolioId, benchmarkId, null, scheme, computeMarketTiming,
				marketPortfolio, columns);
		TimeSeriesFactorPATable table = TableFactory.createTimeSeriesFactorPATable(
				config, context, tsp, true);

		// The table's decomposition scheme supplies the root from which each period's rows are
		// printed.
		ClassificationScheme schema = table.getRiskDecompositionScheme();
        
        // Print header
        System.out.print("Period");

        
        // The header row is printed on the same line as the Period label.
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        
        // Print values
        for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
    		// For each period, traverseNodes from the other example prints the tree from the
    		// scheme root, with the remaining arguments set to null, an empty string and 0.
    		TSFactorPATableExampleDB.traverseNodes(schema.getRoot(), null, period, table, "", 0);
        }
        // Exceptions are read back from the table after printing. For a
        // TimeSeriesEvaluationException, the analytic of the failing column is printed too, which
        // identifies the column that failed.
        for (RuntimeException exc : table.getExceptions()) {
			System.out.println(exc);
			if (exc instanceof TimeSeriesEvaluationException){
				System.out.println(((TimeSeriesEvaluationException)exc).getEvalEx().getColumn().getAnalytic());
			}
		}
    }


}
