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
import com.teltavo.ati.analytics.summary.BayesianRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.PredictedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.RealizedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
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
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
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

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Illustrates how to add flexibility to analytic configuration by using
 * variables instead of hard-coded string values.  This program creates two
 * summary tables, one comparing a portfolio to a sample benchmark and the other comparing a portfolio to
 * cash.
 */
public final class VariableParameterSummaryTableExample {
    private final static Logger LOG = Logger.getLogger(VariableParameterSummaryTableExample.class);

    /**
     * Only static members are used, so no instance is ever created.
     */
    private VariableParameterSummaryTableExample() {
    }

    public static void main(String[] args) throws IOException, TimeSeriesException {
        // Get the data controller used by the examples.
        IDataController controller = ExampleUtil.getDataController();

        // Values are sampled on each day, but the ENTIRE report frequency collapses the whole date
        // range into a single row. The reducers then turn the daily values into one figure per
        // column.
        Frequency samplingFrequency = Frequency.DAILY;
        Frequency reportFrequency = Frequency.ENTIRE;

        // Define the timeseries parameters. These span a single entire period.
        // I.e. the start and end dates of the analytic evaluations will be the
        // start and end dates of the
        // report.
        ReportTsParameters tsp = new ReportTsParameters(reportFrequency);

        // Provide the factor model
        tsp.setTradingDayElementId("US2TeltavoMH");
        // The trading-day element id is read according to this type, so the two must change
        // together.
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);

        // Set the evaluation start and end dates for the report.
        tsp.setStartDate(new LocalDate("2009-05-31"));
        tsp.setEndDate(new LocalDate("2009-06-03"));

        /*
         * Evaluate the time-series analytics (values) every day.
         */
        tsp.setSamplingFrequency(samplingFrequency);

        // The TimeSeriesContext is a repository of default parameters to use
        // together with a set of analytics.
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate",
                "market.Description", AssetReturnStrategy.GROSS_RETURN);

        // Setting some variables that can be used in column definitions
        context.setParameter("portfolioId", "Portfolio Example");
        // These keys must match the names inside ${...} in createTableConfiguration, or the
        // placeholders have no value to resolve to.
        context.setParameter("benchmarkId", "market.Sample Benchmark");
        context.setParameter("modelId", "US2TeltavoMH");

        /*
         * Create the table configuration. This object holds the column
         * definitions and any optional timeseries reduction strategies.
         */
        TSSummaryTableConfiguration config = createTableConfiguration();

        LOG.info("Create the first table with the benchmark as Sample Benchmark");
        TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, false);

        // Print the table back to the console.
        TimeSeriesSummaryFactorPAExampleDB.printSummaryRow(table);

        LOG.info("Create the second table with the benchmark as cash");
        // Run the table again with a different benchmark
        context.setParameter("benchmarkId", "cash");
        // The configuration holds only ${...} placeholders, so the same object is reused here.
        // Changing the benchmarkId value on the context makes this second evaluation compare
        // against cash without rebuilding any column.
        table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, false);

        // Print the table back to the console.
        TimeSeriesSummaryFactorPAExampleDB.printSummaryRow(table);

    }

    /**
     * Builds every column from the ${portfolioId}, ${benchmarkId} and ${modelId} placeholders
     * rather than literal ids. Any context that supplies those three parameters can evaluate this
     * configuration.
     */
    static TSSummaryTableConfiguration createTableConfiguration() {

        // Holdings-level analytic definitions. These definitions are reused
        // across the summary analytics so that we don't define them more than
        // once. Note the use of string variables to replace parts of the
        // configuration (e.g. the portfolio id, benchmark id, model id)
        String portfolioVariable = "${portfolioId}";
        String benchmarkVariable = "${benchmarkId}";
        String modelVariable = "${modelId}";

        // Retrieve the holdings for the portfolio
        PortfolioHoldings pf = new PortfolioHoldings(portfolioVariable);

        // The factor risk model to use in measuring predicted risk
        FactorRiskModelAnalytic factorModel = new FactorRiskModelLookup(modelVariable);

        // The daily return of the assets in the universe
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();

        // Create buy & hold benchmark & active holdings, with the benchmark
        // holdings scaled to the portfolio.
        AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioVariable,
                benchmarkVariable);

        // Only create active holdings if the benchmark is defined
        AssetDoubleAnalytic activeHoldings = (benchmarkVariable != null) ? AnalyticsUtils.getActiveHoldings(
                portfolioVariable, benchmarkVariable) : pf;

        // This reference value is the MV of the portfolio. It will be used to
        // divide the original summary analytics to put the returns in percent
        // terms.
        SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup(portfolioVariable));

        // Base currency returns, weighted by the holdings.
        SummaryDoubleAnalytic folioBaseCurrencyReturn = new WeightedTotalValueAnalytic(pf, dailyReturn);
        // Weights come from the benchmark holdings scaled to the portfolio, so this return is in
        // the same currency units as the portfolio's.
        SummaryDoubleAnalytic bhBaseCurrencykReturn = new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn);
        SummaryDoubleAnalytic activeBaseCurrencyReturn = new WeightedTotalValueAnalytic(activeHoldings, dailyReturn);
        new ScalarOperator(folioBaseCurrencyReturn, bhBaseCurrencykReturn, ArithmeticOperator.SUBTRACT);

        // Now in percent terms
        SummaryDoubleAnalytic folioReturn = new ScalarOperator(folioBaseCurrencyReturn, refValue,
                ArithmeticOperator.DIVIDE);
        // The benchmark is divided by the portfolio's value, not its own, because it was scaled to
        // the portfolio. For example, with a portfolio MV of 1,000,000 and a weighted return of
        // 5,000, the result is 0.005, or 0.5%.
        SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(bhBaseCurrencykReturn, refValue,
                ArithmeticOperator.DIVIDE);
        // The per-period active return in percent terms; it is linked across periods only through
        // the Carino reducer.
        SummaryDoubleAnalytic activeReturn = new ScalarOperator(activeBaseCurrencyReturn, refValue,
                ArithmeticOperator.DIVIDE);

        List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

        // Create the summary column definitions.
        columns = Lists.newArrayList();

        // Cumulative portfolio return.
        columns.add(new TSSummaryAnalyticColumn<Double>("Portfolio Return(cum)", folioReturn, null,
                new CumulativeReturnReducer()));

        // Cumulative benchmark return.
        columns.add(new TSSummaryAnalyticColumn<Double>("Benchmark Return(cum)", benchmarkReturn, null,
                new CumulativeReturnReducer()));

        // The active return is linked with the Carino linking algorithm.
        // First create the linker which holds the portfolio and benchmark
        // returns.
        CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);

        // The same linker goes to both the reducer and the column. Carino linking scales each
        // period's active return so that the linked sum equals the cumulative portfolio return
        // minus the cumulative benchmark return.
        columns.add(new TSSummaryAnalyticColumn<Double>("Active Return Return(cum)", activeReturn, null,
                new SummaryCarinoLinkerReducer(linker), linker));

        // Square the ref value as it represents the 'weight^2' of the folio
        SummaryDoubleAnalytic refSqr = new ScalarOperator(refValue, DoubleWrapper.TWO, ArithmeticOperator.POWER);

        // Now compute the % portfolio variance
        SummaryDoubleAnalytic variance = new ScalarOperator(new TotalVarianceAnalytic(factorModel, pf), refSqr,
                ArithmeticOperator.DIVIDE);

        // Retrieve the predicted risk
        PredictedRiskSummaryAnalytic predictedRisk = new PredictedRiskSummaryAnalytic(variance,
                RiskScalingType.ANNUALIZED);

        // Retrieve the realized risk
        RealizedRiskSummaryAnalytic realizedRisk = new RealizedRiskSummaryAnalytic(folioReturn,
                RiskScalingType.ANNUALIZED);

        // Add the predicted and realized risk columns.
        columns.add(new TSSummaryAnalyticColumn<Double>("Pf Predicted Risk", predictedRisk));
        columns.add(new TSSummaryAnalyticColumn<Double>("Pf Realized Risk", realizedRisk));

        // Bayesian risk also uses a half life.
        DoubleWrapper bayesianHalfLife = DoubleWrapper.TWO;
        // Blends the predicted and realized risk columns, with a half life of two.
        columns.add(new TSSummaryAnalyticColumn<Double>("Pf Baysian Risk", new BayesianRiskSummaryAnalytic(
                predictedRisk, realizedRisk, bayesianHalfLife)));

        // Only columns are supplied; each column carries its own reducer where one is needed.
        return new TSSummaryTableConfiguration(columns);
    }

    /**
     * Prints the header, then one pipe-separated line per period in start-date order. Failures
     * collected by the table are printed after the rows instead of being thrown.
     */
    public static void printSummaryTable(TimeSeriesSummaryTable table) {
        System.out.print("Period");
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        // Copied into a new list so the keys can be sorted without changing the table's own
        // collection.
        List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
        Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);
        for (TimeSeriesRowKey<Object> key : keys) {
            Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
            int cols = row.getColumnCount();

            // Each line starts with the period's previous trading day, followed by the row's
            // values in header order.
            System.out.print(key.getKeyPeriod().getPreviousTradingDay().toString());
            for (int i = 0; i < cols; i++) {
                System.out.print("|" + row.getValue(i));
            }
            System.out.println();
        }

        // Print exceptions
        for (RuntimeException exc : table.getExceptions()) {
            System.out.println(exc);
            if (exc instanceof TimeSeriesEvaluationException) {
                // For evaluation failures, the analytic of the failing column is also printed to
                // show which definition broke.
                System.out.println(((TimeSeriesEvaluationException) exc).getEvalEx().getColumn().getAnalytic());
            }
        }

    }
}
