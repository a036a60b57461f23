/*
 * Prints the period boundaries of a monthly time-series run, along with one summed column that
 * counts up from period to period. main configures monthly sampling and reporting between two
 * dates, builds a summary table through the data controller from getDataController, and passes it
 * to printTable. printTable copies the row keys, sorts them by period start, and prints each
 * period's previous trading day, start, last trading day and end, followed by the column values.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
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

/**
 * This class illustrates running a Time-Series Analysis using a Connection to a Database
 */
public final class TimeSeriesDatesExample {
   private static final String RISK_MODEL = "US2TeltavoMH";

   /**
    * Private constructor, since the class only holds static members.
    */
   private TimeSeriesDatesExample() {

   }

   public static void main(final String[] args) throws TimeSeriesException {
      final IDataController controller = getDataController();

      final TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price",
            "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);

      List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

      // Adding an analytic to output the index of each period

      columns.add(new TSSummaryAnalyticColumn("period index", DoubleWrapper.ONE, new SumAccumulator()));

      // No frequency is given to the constructor, because sampling and reporting frequencies are
      // both set explicitly on the next lines.
      ReportTsParameters tsp = new ReportTsParameters(null);

      tsp.setSamplingFrequency(Frequency.MONTHLY);
      tsp.setReportingFrequency(Frequency.MONTHLY);

      // Trading days come from the named risk model, so each period's last trading day follows
      // that model's calendar.
      tsp.setTradingDayElementId("US2TeltavoMH");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
      tsp.setStartDate(new LocalDate("2009-12-31"));
      // The range covers about thirteen months, so each monthly period yields one row.
      tsp.setEndDate(new LocalDate("2011-01-30"));

      // The configuration holds only the single summed column, so each row prints four dates and
      // one value.
      TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

      final TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, false);
      printTable(table);
   }

   /**
    * Rows are read through sorted keys rather than the table's own key order.
    */
   public static void printTable(final TimeSeriesSummaryTable table) {

      // The four labels match the four dates printed before each row's values.
      System.out.print("prev|start|last|end");
      ExampleUtil.printSummaryRow(table.getHeaderRow());

      // get the Row Key Period to sort them by date in case the table is out of order.
      List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());

      // Sorting the copy made by Lists.newArrayList leaves the table's own key collection
      // untouched.
      Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);

      for (TimeSeriesRowKey<Object> k : keys) {
         final Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(k);

         final int cols = row.getColumnCount();

         Object value = null;

         // The previous trading day comes before the period start, so a row shows where the prior
         // period ended.
         System.out.print(k.getKeyPeriod().getPreviousTradingDay().toString());
         System.out.print("|");
         System.out.print(k.getKeyPeriod().getStartOfPeriod().toString());
         System.out.print("|");
         System.out.print(k.getKeyPeriod().getLastTradingDayOfPeriod().toString());
         System.out.print("|");
         System.out.print(k.getKeyPeriod().getEndOfPeriod().toString());

         // Values are printed in header column order, separated by "|".
         for (int i = 0; i < cols; i++) {
            value = row.getValue(i);
            System.out.print("|" + value);
         }
         System.out.println();
      }
   }

   /**
    * Builds a controller from fixed connection properties and is called by main before anything
    * else.
    */
   public static IDataController getDataController() {
      // The arguments are user, password, JDBC URL and driver class for a PostgreSQL connection.
      DataSourceProperties dsp = new DataSourceProperties("<db-user>","<db-password>","jdbc:postgresql://db.example:5432/support_masterdb_trunk","org.postgresql.Driver");

      // On a ValidationException an unchecked exception carrying the cause is thrown, so main stops
      // before building its context.
      try {
         return DirectDataControllerFactory.getInstance(dsp, "<db-user>", "<db-password>");
      } catch (ValidationException e) {
         throw new IllegalStateException("Could not create the data controller", e);
      }
      
   }

}
