/*
 * Connects to a PostgreSQL database through a direct data controller and prints a daily
 * time-series table of risk-factor statistics for one factor risk model over December 2010. Each
 * column pairs a risk-factor analytic with an optional accumulator, so the same analytic appears
 * both as a per-day value and as an accumulated value. Rows are keyed by period and factor node.
 * main walks the model's default common-factor tree once per period through traverseNodes, which
 * prints a node's row before recursing into its children.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorReturnAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorTstatAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVIFAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVolatilityAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSRiskFactorColumn;
import com.teltavo.ati.table.timeseries.TSRiskFactorTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.accumulator.CumulativeReturnAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.LeadingStandardDeviationAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.SignificantDayPercentageAccumulator;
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
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

/**
 * Static entry point only; the private constructor prevents instances.
 */
public final class RmmRiskFactorTableExample
{
   private RmmRiskFactorTableExample()
   {
      
   }
   
   public static void main(String[] args) throws IOException, TimeSeriesException, ValidationException
   {  
      // create datacontroller
      Configuration dbConfig = new PropertiesConfiguration();

      // These connection settings are read by DataSourceProperties.buildFromConfiguration; the
      // controller factory is given the user and password again directly.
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
      // The model name is repeated as a literal in each analytic and in the trading-day setting,
      // so switching models means changing every one of these literals.
      FactorRiskModelAnalytic frm = new FactorRiskModelLookup("RMM-EU21TeltavoMHTest");
      
      List<TSRiskFactorColumn> columns = Lists.newArrayList();
      RiskFactorVIFAnalytic vifCD = new RiskFactorVIFAnalytic("RMM-EU21TeltavoMHTest");
      columns.add(new TSRiskFactorColumn("VIF", vifCD)); // add instantaneous VIF values
      
      RiskFactorAnalytic tstatCD = new RiskFactorTstatAnalytic("RMM-EU21TeltavoMHTest");
      columns.add(new TSRiskFactorColumn("tstat", tstatCD)); // add instantaneous tstat values
      columns.add(new TSRiskFactorColumn("tstat-sig", tstatCD, new SignificantDayPercentageAccumulator(2.0))); // compute percent of days with |tstat| > 2 (95% confidence)
      
      RiskFactorReturnAnalytic factReturnCD = new RiskFactorReturnAnalytic("RMM-EU21TeltavoMHTest");
      columns.add(new TSRiskFactorColumn("factor-return", factReturnCD)); // add instantaneous factor returns
      // Uses the same factor-return analytic as the column before it; the only difference is the
      // CumulativeReturnAccumulator.
      columns.add(new TSRiskFactorColumn("cumulative factor-return", factReturnCD, new CumulativeReturnAccumulator())); // compute cumulative returns
      
      // Unlike the other analytics, which are built from the model name, predicted volatility is
      // built from the frm lookup.
      columns.add(new TSRiskFactorColumn("predicted factor volatility", new RiskFactorVolatilityAnalytic(frm))); // add instantaneous predicted factor volatilities

      // Accumulates the daily factor returns, passing 20 and Math.sqrt(252.0), which is about
      // 15.87, to the accumulator.
      columns.add(new TSRiskFactorColumn("realized factor volatility", factReturnCD, new LeadingStandardDeviationAccumulator(20, Math.sqrt(252.0))));
   
      // The model's default common-factor scheme gives the row tree, and main traverses it from
      // its root.
      ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);
   
      TSRiskFactorTableConfiguration config = new TSRiskFactorTableConfiguration(frm, null, scheme, columns);
      
      // create time series parameters
      ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
      tsp.setStartDate(new LocalDate("2010-12-1"));
      tsp.setEndDate(new LocalDate("2010-12-31"));
      // The sampling frequency is set to DAILY explicitly, matching the reporting frequency passed
      // to the constructor.
      tsp.setSamplingFrequency(Frequency.DAILY);
      tsp.setTradingDayElementId("RMM-EU21TeltavoMHTest");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
   
      final TimeSeriesRiskFactorTable table = TableFactory.createTimeSeriesRiskFactorTable(config, context, tsp, true);
      
      ExampleUtil.printSummaryRow(table.getHeaderRow());
     
      // Prints the full factor tree for each period, so the output has one block per period.
      for (final SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods())
      {
         traverseNodes(table.getRiskDecompositionScheme().getRoot(), period, table);
      }
   }

   /**
    * Prints one line per node: the period start date, a colon and the node name, then each column
    * value prefixed by "|". It then recurses depth first, so a parent's line precedes its whole
    * subtree; for example, a root with children A and B prints root, then A and its descendants,
    * then B.
    */
   private static void traverseNodes(final ClassificationNode node, final SinglePeriod period, TimeSeriesRiskFactorTable table)
   {
      // The row is looked up by a key that combines the period with the node.
      TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
      Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
      
      System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + ":" + rowKey.getKeyObject().getName());
      
      int cols = row.getColumnCount();
      for(int i = 0; i < cols; i++)
      {
         System.out.print("|" + row.getValue(i));
      }
      System.out.println();
      
      // Leaves end the recursion; getChildren is read only for non-leaf nodes.
      if (!node.isLeaf())
      {
         for(final ClassificationNode child: node.getChildren())
         {
            traverseNodes(child, period, table);
         }
      }
   }

}
