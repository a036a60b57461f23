/*
 * Builds a daily performance attribution table for one portfolio against a benchmark scaled to the
 * portfolio's total value, grouped by three levels of one classification, then prints it.
 * Portfolio and benchmark returns are each the weighted total of base-currency returns divided by
 * the portfolio reference value. These two returns feed the Carino linkers that most attribution
 * columns use. Each column pairs an analytic with an optional accumulator, reducer and linker, and
 * TableFactory evaluates every column over the daily periods. Printing writes the header row, then
 * walks the attribution tree once per period, printing a row for each node.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.AllocationEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.InteractionEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.PortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.PortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.SelectionEffectAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TimeSeriesReturnsPATable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.accumulator.CumulativeReturnAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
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

public final class TSReturnsPATableExampleDB {
   /**
    * Private constructor, since the class only holds static entry points.
    */
   private TSReturnsPATableExampleDB() {

   }

   public static void main(final String[] args) throws IOException, TimeSeriesException {
      IDataController controller = ExampleUtil.getDataController();

      // Every analytic below is evaluated through this context, so its currency and return
      // strategy apply to all columns alike.
      final TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price",
            "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
      // The context parameter repeats the id held in portfolioID, so both must change together.
      context.setParameter("portfolioId", "Portfolio Example");

      String portfolioID = "Portfolio Example";
      String benchmarkID = "market.Sample Benchmark";
      PortfolioHoldings pf = new PortfolioHoldings(portfolioID);

      // get benchmark holding scaled by portfolio total value
      AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
      AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
      // The reference value is the shared denominator that turns weighted totals into returns for
      // both portfolio and benchmark.
      SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(portfolioID));
      // A weighted total of 1,500 over a reference value of 100,000 gives a portfolio return of
      // 0.015.
      SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic(pf, dailyReturn), ref,
            ArithmeticOperator.DIVIDE);
      // The benchmark is divided by the portfolio's reference value, not its own, which fits
      // because scaledBenchmark is sized to the portfolio's total value.
      SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark,
            dailyReturn), ref, ArithmeticOperator.DIVIDE);
      
      List<TSReturnsPAColumn> columns = Lists.newArrayList();     
      // Classification level names
      String sectorLevel = "Sectors";
      String indgLevel = "Industry Groups";
      String indLevel = "Industries";        
      
      // The three allocation columns differ only in the classification level name. SumAccumulator
      // adds the daily effects, and the ACTIVE Carino linker links them across periods using
      // portfolio and benchmark returns.
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - "+sectorLevel, new AllocationEffectAnalytic(pf, scaledBenchmark, sectorLevel), new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - "+indgLevel, new AllocationEffectAnalytic(pf, scaledBenchmark, indgLevel), new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - "+indLevel, new AllocationEffectAnalytic(pf, scaledBenchmark, indLevel), new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      // With accumulator, reducer and linker all null, the column shows the raw daily effect.
      columns.add(new TSReturnsPAColumn("Interaction Effect (Daily)", new InteractionEffectAnalytic(pf, scaledBenchmark), null, null, null));
      // Linked but not accumulated, in contrast with the summed column that follows.
      columns.add(new TSReturnsPAColumn("Interaction Effect(Link)", new InteractionEffectAnalytic(pf, scaledBenchmark), null, null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Interaction Effect (sum)", new InteractionEffectAnalytic(pf, scaledBenchmark), new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));      
      columns.add(new TSReturnsPAColumn("Selection Effect(sum)", new SelectionEffectAnalytic(pf, scaledBenchmark), new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Selection Effect(Daily)", new SelectionEffectAnalytic(pf, scaledBenchmark), null, null, null));
      // One linker instance is shared by the reducer and this column, while every other column
      // builds its own.
      final CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);
      final CarinoLinkerReducer reducer = new CarinoLinkerReducer(linker);
      columns.add(new TSReturnsPAColumn("Selection Effect-(sub-period)", new SelectionEffectAnalytic(pf, scaledBenchmark), null, reducer, linker));
      // The two-argument constructor supplies no accumulator, reducer or linker.
      columns.add(new TSReturnsPAColumn("Portfolio Weight", new PortfolioWeightAnalytic(pf)));
      columns.add(new TSReturnsPAColumn("Benchmark Weight", new PortfolioWeightAnalytic(scaledBenchmark)));
      columns.add(new TSReturnsPAColumn("Portfolio Contribution", new PortfolioContributionAnalytic(pf)));
      // Same analytic as the column above, accumulated with a cumulative-return accumulator
      // instead of shown per day.
      columns.add(new TSReturnsPAColumn("Portfolio Contribution (cumulativ)", new PortfolioContributionAnalytic(pf), new CumulativeReturnAccumulator(), null, null));
      columns.add(new TSReturnsPAColumn("Benchmark Contribution",new PortfolioContributionAnalytic(scaledBenchmark)));      
      
      // clsf first holds the GICS lookup, and the three levels are selected from it before it is
      // reassigned at the combine step. Its level names must match the ones given to the
      // allocation columns.
      ClassificationAnalytic clsf = new ClassificationLookup("GICS");
      ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
      ClassificationAnalytic indgrp = new SelectClassificationLevel(clsf, indgLevel);
      ClassificationAnalytic ind = new SelectClassificationLevel(clsf, indLevel);    
      // Nesting the combinations gives the order sectors, industry groups, industries.
      clsf = new CombineClassifications(new CombineClassifications(sectors, indgrp), ind);
      
      PATableConfiguration config = new PATableConfiguration(clsf, true, columns);

      // Daily periods follow the trading days of the named risk model between the start and end
      // dates.
      ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
      tsp.setTradingDayElementId("US2TeltavoMH");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
      tsp.setStartDate(new LocalDate("2009-05-31"));
      tsp.setEndDate(new LocalDate("2009-06-30"));

      TimeSeriesReturnsPATable table = TableFactory.createTimeSeriesReturnsPATable(config, context, tsp, true);

      
      // The "Period" label prefixes the header so it lines up over the period text that starts
      // each row.
      System.out.print("Period");
      ExampleUtil.printSummaryRow(table.getHeaderRow());

      // Each period prints a row for every node of the attribution scheme, starting at the root.
      for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
         // The root is passed afresh for each period, so the whole tree is printed once per
         // period.
         traverseNodes(table.getAttributionScheme().getRoot(), period, table);
      }
   }

   /**
    * Prints the row for this node and period as "start-end:name|v1|v2...", then recurses into each
    * child. A parent therefore always precedes its subtree, and indentation is not shown.
    */
   public static void traverseNodes(final ClassificationNode node, final SinglePeriod period,
         final TimeSeriesReturnsPATable table) {

      final TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
      // The key pairs period and node, so the same node gives a different row in each period.
      final Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
      System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + "-"
            + rowKey.getKeyPeriod().getEndOfPeriod().toString() + ":" + rowKey.getKeyObject().getName());

      final int cols = row.getColumnCount();
      Object value = null;

      for (int i = 0; i < cols; i++) {
         // String concatenation prints a null value as "null", so gaps stay visible in the output.
         value = row.getValue(i);
         System.out.print("|" + value);
      }
      System.out.println();

      for (ClassificationNode child : node.getChildren()) {
         // The same period and table are passed down, so a subtree is never mixed across periods.
         traverseNodes(child, period, table);
      }

   }

}
