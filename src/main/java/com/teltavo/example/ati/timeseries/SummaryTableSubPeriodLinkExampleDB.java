/*
 * Builds a weekly time-series summary table of portfolio, benchmark and active returns from
 * database data, then prints the table and any exceptions it collected. Portfolio and benchmark
 * returns are each a weighted total of the assets' base-currency daily returns divided by the
 * portfolio's reference value, and active return is their difference. Eight columns pair these
 * three analytics with different accumulator, reducer and linker choices, so sub-period,
 * cumulative and linked figures for the same data appear side by side. One Carino linker built
 * from the portfolio and benchmark analytics is shared by all four linked active-return columns.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.CumulativeReturnAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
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
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Calculate certain analytic time series using data from database.
 * In particular, there are several summary analytics extending
 * {@link com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic}.
 */
public final class SummaryTableSubPeriodLinkExampleDB {
    /**
     * Holds only the static entry point, so no instances are needed.
     */
    private SummaryTableSubPeriodLinkExampleDB() {}

    public static void main(String[] args) throws IOException, TimeSeriesException {
        IDataController controller = ExampleUtil.getDataController();
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD",
            "market.Price", "Exchange Rate", "market.Description",
            AssetReturnStrategy.GROSS_RETURN);

        String portfolioID = "Portfolio Example";
        // The portfolio id is stored on the context under "portfolioId" and is also passed
        // directly to the holdings and lookup analytics below.
        context.setParameter("portfolioId", portfolioID);
        String benchmarkID = "market.Sample Benchmark";

        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        // Benchmark analytic derived for this portfolio and benchmark pair; it is later weighted
        // like the portfolio holdings and divided by the same portfolio reference value.
        AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();

        SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(portfolioID));

        // Portfolio return per date is the weighted total of daily returns over the reference
        // value, e.g. a weighted total of 2,000 against a reference of 100,000 gives 0.02.
        SummaryDoubleAnalytic folioReturn = new ScalarOperator(
            new WeightedTotalValueAnalytic(pf, dailyReturn), ref,
            ArithmeticOperator.DIVIDE);

        SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(
            new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn), ref,
            ArithmeticOperator.DIVIDE);

        // Active return is the per-date difference, e.g. 0.02 minus 0.015 gives 0.005; such
        // arithmetic differences do not add up to the cumulative active return over several
        // periods, which is why the Carino linker below is attached to the active columns.
        SummaryDoubleAnalytic activeReturn = new ScalarOperator(folioReturn,
            benchmarkReturn, ArithmeticOperator.SUBTRACT);

        // Weekly rows, with trading days taken from the named factor risk model element.
        ReportTsParameters tsp = new ReportTsParameters(Frequency.WEEKLY);
        tsp.setTradingDayElementId("US2TeltavoMH");
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
        tsp.setStartDate(new LocalDate("2009-05-29"));
        tsp.setEndDate(new LocalDate("2009-06-29"));

        List<TSSummaryAnalyticColumn<?>> summaryColumns = Lists.newArrayList();

        // Arguments are name, analytic, accumulator, reducer and linker; this column sets only the
        // reducer.
        TSSummaryAnalyticColumn<Double> pfReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Portfolio Return(subPeriod)", folioReturn, null,
            new CumulativeReturnReducer(), null);

        TSSummaryAnalyticColumn<Double> bhReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Benchmark Return(subPeriod)", benchmarkReturn, null,
            new CumulativeReturnReducer(), null);

        // PortfolioType.ACTIVE makes this linker work on the portfolio-minus-benchmark pair built
        // above.
        CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn,
            PortfolioType.ACTIVE);
        TSSummaryAnalyticColumn<Double> activeReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Active Return(subPeriod)", activeReturn, null,
            new SummaryCarinoLinkerReducer(linker), null);

        // Same analytic and reducer as the sub-period column, with a CumulativeReturnAccumulator
        // added in the accumulator position.
        TSSummaryAnalyticColumn<Double> pfCumulativeReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Portfolio Return(cum)", folioReturn,
            new CumulativeReturnAccumulator(), new CumulativeReturnReducer(),
            null);

        TSSummaryAnalyticColumn<Double> bmCumulativeReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Benchmark Return(cum)", benchmarkReturn,
            new CumulativeReturnAccumulator(), new CumulativeReturnReducer(),
            null);

        // Sets only a linker, with no accumulator or reducer.
        TSSummaryAnalyticColumn<Double> activeLinkReturnCol = new TSSummaryAnalyticColumn<Double>(
            "Active Return(link)", activeReturn, null, null, linker);

        boolean isSubPeriodAndCumulative = true;
        // Sums active returns and reduces them with CUMULATIVE scaling and the
        // sub-period-and-cumulative flag set to true.
        TSSummaryAnalyticColumn<Double> activeCumReturnCol1 = new TSSummaryAnalyticColumn<Double>(
            "Active Return(cum-new)", activeReturn, new SumAccumulator(),
            new SummaryCarinoLinkerReducer(linker,
                ReturnScalingType.CUMULATIVE, isSubPeriodAndCumulative), linker);

        // Identical to the previous column except that the reducer is built from the linker alone,
        // without a scaling type or flag, so the two results can be compared.
        TSSummaryAnalyticColumn<Double> activeCumReturnCol2 = new TSSummaryAnalyticColumn<Double>(
            "Active Return(cum-old-wrong)", activeReturn,
            new SumAccumulator(), new SummaryCarinoLinkerReducer(linker),
            linker);

        // The order of these adds is the column order of the printed table.
        summaryColumns.add(pfReturnCol);
        summaryColumns.add(bhReturnCol);
        summaryColumns.add(activeReturnCol);
        summaryColumns.add(pfCumulativeReturnCol);
        summaryColumns.add(bmCumulativeReturnCol);
        summaryColumns.add(activeLinkReturnCol);
        summaryColumns.add(activeCumReturnCol1);
        summaryColumns.add(activeCumReturnCol2);

        TSSummaryTableConfiguration summaryConfig = new TSSummaryTableConfiguration(
            summaryColumns);

        // The configuration is built only after all eight columns are in the list.
        TimeSeriesSummaryTable summaryTable = TableFactory
            .createTimeSeriesSummaryTable(summaryConfig, context, tsp, false);
        // Reuses the printer from the sibling summary-table example.
        TimeSeriesSummaryTableExample.printSummaryTable(summaryTable);
        printException(summaryTable);
    }

    /**
     * Prints each collected exception; for a TimeSeriesEvaluationException it also prints the
     * analytic of the failing column, which identifies which of the eight columns could not be
     * evaluated.
     */
    private static void printException(TimeSeriesSummaryTable summaryTable) {
        for (RuntimeException exc : summaryTable.getExceptions()) {
            System.out.println(exc);
            if (exc instanceof TimeSeriesEvaluationException) {
                System.out
                    .println(((TimeSeriesEvaluationException) exc).getEvalEx()
                        .getColumn().getAnalytic());
            }
        }
    }
}
