/*
 * Connects to a PostgreSQL database and computes the R-square of one factor risk model for each
 * daily period from 1 to 5 December 2010. It prints that value beside a version accumulated with
 * TrailingAverageAccumulator(2). Both columns read the same SummaryRsquareAnalytic and differ only
 * in the accumulator. Row keys are copied, sorted by period start date and printed one line per
 * period. A public traverseNodes helper prints risk-factor table rows by period and classification
 * node.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryRsquareAnalytic;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.ati.table.timeseries.accumulator.TrailingAverageAccumulator;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

/**
 * An example of utilizing the TimeSeriesSummary Table to compute summary data over universe, plus
 * averaging over trailing periods
 *
 */
public final class RmmSummaryTableExample
{

   private RmmSummaryTableExample()
   {
      
   }
   public static void main(String[] args) throws IOException, TimeSeriesException, ValidationException
   {  
      // create datacontroller
      Configuration dbConfig = new PropertiesConfiguration();

      // These connection settings feed DataSourceProperties; the controller factory is given the
      // user and password again directly.
      dbConfig.addProperty("dbUrl", "jdbc:postgresql://db.example:5432/exampledb");
      dbConfig.addProperty("dbDriver", "org.postgresql.Driver");
      dbConfig.addProperty("dbUser", "example_user");
      dbConfig.addProperty("dbPass", "<DB_PASSWORD>");

      DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration(dbConfig);
      IDataController controller = DirectDataControllerFactory.getInstance(dsp, "example_user", "<DB_PASSWORD>");
      
      // setup Time Series context
      TimeSeriesContext context = new TimeSeriesContext(controller, "EUR", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
      
      // setup Time Series context with general parameters  
      String modelName = "RMM-EU21TeltavoMHTest";
      // The model name literal is repeated here and in the trading-day setting, so switching
      // models means updating both.
      SummaryDoubleAnalytic summaryR2 = new SummaryRsquareAnalytic("RMM-EU21TeltavoMHTest");
      
      List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();
      
      // As an example we compute the instantaneous R-square (value of regression at each period)
      TSSummaryAnalyticColumn<Double> summaryR2Column = new TSSummaryAnalyticColumn<Double>("R-square", summaryR2);
      columns.add(summaryR2Column);
      
      // trailing average of the R-square over the previous periods
      TSSummaryAnalyticColumn<Double> avgR2Column = new TSSummaryAnalyticColumn<Double>("R-square (avg)", summaryR2, new TrailingAverageAccumulator(2));
      // Both columns share summaryR2, so the averaged column works from the same daily R-square
      // values as the column before it.
      columns.add(avgR2Column);
   
      TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);
      
      // create time series parameters
      ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
      tsp.setStartDate(new LocalDate("2010-12-1"));
      // Unlike the risk-factor example, no sampling frequency is set here, so ReportTsParameters
      // keeps its own default for it.
      tsp.setEndDate(new LocalDate("2010-12-5"));
      tsp.setTradingDayElementId("RMM-EU21TeltavoMHTest");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
   
      TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);
      
      ExampleUtil.printSummaryRow(table.getHeaderRow());
     
      // order the rows by period start date
      List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
      // Sorting a copy of the keys fixes the printed order by period start date and leaves the
      // table's key collection unchanged.
      Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);
      
      for (TimeSeriesRowKey<Object> key: keys)
      {
         // Each line is the period start date followed by every column value prefixed with "|", in
         // column order: R-square first, then its average.
         Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
         int cols = row.getColumnCount();
         System.out.print(key.getKeyPeriod().getStartOfPeriod().toString());
         
         for(int i = 0; i < cols; i++)
         {
            System.out.print("|" + row.getValue(i));
         }
         System.out.println();
      }
   }

   /**
    * Prints the node's risk-factor row for the given period in the same line format as main. For a
    * non-leaf node, it hands each child to TimeSeriesRiskFactorTableExample.traverseNodes, so this
    * method prints only the node it is given.
    */
   public static void traverseNodes(final ClassificationNode node, final SinglePeriod period, TimeSeriesRiskFactorTable table)
   {
      TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
      Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
      
      System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + ":" + rowKey.getKeyObject().getName());
      
      int cols = row.getColumnCount();
      for(int i = 0; i < cols; i++)
      {
         System.out.print("|" + row.getValue(i));
      }
      System.out.println();
      
      if (!node.isLeaf())
      {
         for(final ClassificationNode child: node.getChildren())
         {
            TimeSeriesRiskFactorTableExample.traverseNodes(child, period, table);
         }
      }
   }

}
