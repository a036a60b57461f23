/*
 * Builds a weekly time-series summary table over a database-backed data controller and prints it.
 * main composes analytics bottom-up: total risk is the square root of the portfolio's total
 * variance divided by its reference value, return is the weighted base-currency return divided by
 * the same reference value, and bias is return divided by a daily-scaled risk. Each analytic is
 * wrapped in a named column, and only the bias column gets a reducer, standard deviation across
 * periods. Rows are printed sorted by period start, then any exceptions the table reports, with
 * the failing column's analytic for evaluation exceptions. getDataController supplies the
 * controller and turns validation failure into an unchecked exception.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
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
import com.teltavo.ati.table.timeseries.reducer.StandardDeviationReducer;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public final class TimeSeriesSummaryBiasExample {

  private TimeSeriesSummaryBiasExample() {
  }

  public static void main(String[] args) throws TimeSeriesException {

    IDataController controller = getDataController();
    TimeSeriesContext context =
        new TimeSeriesContext(controller, "USD", "market.Price",
            "Exchange Rate", "market.Description",
            AssetReturnStrategy.GROSS_RETURN);
    // Same id as the holdings and the reference-value lookup below; the context parameter and the
    // analytics must name the same portfolio.
    context.setParameter("portfolioId", "Portfolio Example");
    List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

    PortfolioHoldings pf = new PortfolioHoldings("Portfolio Example");
    FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup("US2TeltavoMH");

    // Define the Portfolio total risk using synthesis of analytics
    SummaryDoubleAnalytic pf3ref = new PortfolioReferenceValue(new PortfolioLookup("Portfolio Example"));
    SummaryDoubleAnalytic pfTotalVariance = new TotalVarianceAnalytic(frmAnalytic, pf);
    // Worked example: total variance 400 and reference value 1000 give 400^0.5 / 1000 = 20 / 1000
    // = 0.02.
    SummaryDoubleAnalytic pfTotalRisk =
        new ScalarOperator(new ScalarOperator(pfTotalVariance, new DoubleWrapper(0.5), ArithmeticOperator.POWER),
            pf3ref, ArithmeticOperator.DIVIDE);

    // Add a new column
    TSSummaryAnalyticColumn<Double> pf3TotalRiskCol = new TSSummaryAnalyticColumn<Double>("total risk %", pfTotalRisk);
    columns.add(pf3TotalRiskCol);

    // Portfolio reference value
    TSSummaryAnalyticColumn<Double> pf3RefvalueCol = new TSSummaryAnalyticColumn<Double>("Ref value", pf3ref);
    columns.add(pf3RefvalueCol);

    // Return
    AssetDoubleAnalytic ret2 = new AssetBaseCurrencyReturn();
    // Weights each asset's base-currency return by the holdings; the same instance feeds both this
    // column and the return ratio below.
    SummaryDoubleAnalytic pfBaseCurrencyReturn = new WeightedTotalValueAnalytic(pf, ret2);
    TSSummaryAnalyticColumn<Double> pf3CurrencyReturnCol = new TSSummaryAnalyticColumn<Double>("CurrencyReturn", pfBaseCurrencyReturn);
    columns.add(pf3CurrencyReturnCol);

    // Return=CurrencyReturn/ref
    SummaryDoubleAnalytic dailyReturn =
        new ScalarOperator(pfBaseCurrencyReturn, pf3ref, ArithmeticOperator.DIVIDE);
    // daily risk
    SummaryDoubleAnalytic dailyRisk =
        new ScalarOperator(pfTotalRisk, new DoubleWrapper(Math.sqrt(252d)), ArithmeticOperator.DIVIDE);

    // Add a new column
    TSSummaryAnalyticColumn<Double> pf3ReturnCol = new TSSummaryAnalyticColumn<Double>("Return", dailyReturn);
    // Return is currency return over reference value, e.g. 5 / 1000 = 0.005; it reuses the
    // pfBaseCurrencyReturn and pf3ref instances already placed in earlier columns.
    columns.add(pf3ReturnCol);

    // Bias = daily return/risk
    SummaryDoubleAnalytic biasRatio =
        new ScalarOperator(dailyReturn, dailyRisk, ArithmeticOperator.DIVIDE);

    // Bias column, reduced over the periods by standard deviation
    TSSummaryAnalyticColumn<Double> biasCol =
        new TSSummaryAnalyticColumn<Double>("Bias", biasRatio, null, new StandardDeviationReducer());
    // Worked example: total risk 0.02 gives daily risk 0.02 / sqrt(252) ≈ 0.02 / 15.87 ≈ 0.00126,
    // so a return of 0.001 gives bias ≈ 0.79 for that period; the reducer then takes the standard
    // deviation of these per-period values.
    columns.add(biasCol);

    // Columns are passed in the order they were added to the list.
    TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

    // Weekly periods between the start and end dates, on the trading days of the factor risk model
    // named by the same id as frmAnalytic.
    ReportTsParameters tsp = new ReportTsParameters(Frequency.WEEKLY);
    tsp.setTradingDayElementId("US2TeltavoMH");
    tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
    tsp.setStartDate(new LocalDate("2009-06-01"));
    tsp.setEndDate(new LocalDate("2009-06-30"));

    // Instantiate and configure the table
    TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);

    System.out.print("Period");
    ExampleUtil.printSummaryRow(table.getHeaderRow());

    // Keys are copied into a list so they can be sorted without relying on the order getRowKeys
    // returns.
    List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
    // Sorting by period start date makes the rows print in chronological order.
    Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);

    for (TimeSeriesRowKey<Object> key : keys) {
      Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
      int cols = row.getColumnCount();
      SinglePeriod period = key.getKeyPeriod();
      // Each row is labelled "start~end" for its period, then its values follow separated by "|".
      System.out.print(period.getStartOfPeriod() + "~" + period.getEndOfPeriod());
      for (int i = 0; i < cols; i++) {
        System.out.print("|" + row.getValue(i));
      }
      System.out.println();
    }

    // Failures reported by the table are printed after all rows.
    for (RuntimeException exc : table.getExceptions()) {
      System.out.println(exc);

      if (exc instanceof TimeSeriesEvaluationException) {
        // An evaluation exception carries the column being evaluated, so the analytic of that
        // column is printed to show which computation failed.
        System.out.println(((TimeSeriesEvaluationException) exc).getEvalEx().getColumn().getAnalytic());
      }
    }
  }

  /**
   * Prints the stack trace and throws an IllegalStateException when the database parameters fail
   * validation.
   */
  private static IDataController getDataController() {
    // Teltavo DB Parameters
    DataSourceProperties dsp = new DataSourceProperties("teltavo", "<password>",
        "jdbc:postgresql://localhost:5432/axiomadb_demo", "org.postgresql.Driver");

    // Use DirectDataControllerFactory to instantiate an IDataController over the database
    try {
        // getInstance declares ValidationException, which is caught below.
        return DirectDataControllerFactory.getInstance(dsp, "teltavo", "<password>");
    } catch (ValidationException e) {
        e.printStackTrace();
        // Wrapping in an unchecked exception keeps the cause and lets main omit
        // ValidationException from its throws clause.
        throw new IllegalStateException("Could not create the data controller", e);
    }
  }
}
