/*
 * Runs a returns-based performance attribution of one portfolio against a benchmark scaled to that
 * portfolio, over a GICS sector, industry group and industry hierarchy, and prints the result
 * twice. Portfolio and benchmark returns are both weighted holdings totals divided by the
 * portfolio reference value, and they feed the Carino linker attached to every column. The first
 * table reports daily rows: each column passes its effect to a SumAccumulator, and one extra
 * column totals all five effects. The second table reuses the same parameters with the reporting
 * frequency switched to the entire range, and replaces the accumulators with Carino linker
 * reducers. Each table is printed per period by walking the attribution tree from its root.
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
import com.teltavo.ati.analytics.performanceattribution.ItfEffect;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.SelectionEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.TotalEffectAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TimeSeriesReturnsPATable;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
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
 * Holds only a static entry point and a column helper; the private constructor prevents instances.
 */
public final class ReturnsPAAttrSummaryExampleDB
{
   private ReturnsPAAttrSummaryExampleDB()
   {
   }
   
   public static void main(String[] args) throws IOException, TimeSeriesException
   {
      // The controller is the data source handed to the context, and both tables are built from
      // that context.
      IDataController controller = ExampleUtil.getDataController();  
      
      // setup Time Series context
      TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
      
      // setup Time Series context with general parameters  
      String pfId = "Portfolio Example";
      String benchmarkId = "market.Sample Benchmark";
      // The same pfId string also goes to the benchmark scaling and reference-value lookups below,
      // so all of these must stay in step if the portfolio changes.
      context.setParameter("portfolioId", pfId);
      
      // The holdings are named with a literal equal to pfId rather than with the variable, so
      // renaming the portfolio means changing both.
      PortfolioHoldings pf = new PortfolioHoldings("Portfolio Example");
      
      //Managed Portfolio return
      AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
      // The scaled benchmark is used everywhere a benchmark is needed: in every effect analytic
      // and in benchmarkReturn.
      AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(pfId, benchmarkId);
      SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup(pfId));
      // Portfolio return is the holdings-weighted total of daily base-currency returns divided by
      // the portfolio reference value; for example, a weighted total of 500 over a reference value
      // of 25,000 gives 500 / 25,000 = 0.02.
      SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic(pf, dailyReturn), refValue, ArithmeticOperator.DIVIDE);
      // Divides by the same portfolio refValue rather than a benchmark-specific value, so both
      // returns are measured against one base.
      SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn), refValue, ArithmeticOperator.DIVIDE);
      
      List<TSReturnsPAColumn> columns = Lists.newArrayList();
      String sectorLevel = "Sectors"; // GICS sector level
      String indgLevel = "Industry Groups";// GICS Industry Groups level
      String indLevel = "Industries";//GICS Industries level
      // Each level string must match a GICS level name, because the same strings select the
      // classification levels further down.
      AllocationEffectAnalytic sectAEffect = new AllocationEffectAnalytic(pf, scaledBenchmark, sectorLevel);
      AllocationEffectAnalytic indgAEffect = new AllocationEffectAnalytic(pf, scaledBenchmark, indgLevel);
      AllocationEffectAnalytic indAEffect = new AllocationEffectAnalytic(pf, scaledBenchmark, indLevel);
      InteractionEffectAnalytic interactionEffect = new InteractionEffectAnalytic(pf, scaledBenchmark);
      SelectionEffectAnalytic selectionEffect = new SelectionEffectAnalytic(pf, scaledBenchmark);
      
      // Each daily column pairs its effect analytic with a SumAccumulator and a null reducer, and
      // gets its own CarinoLinker built from the two returns in ACTIVE mode.
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - " + sectorLevel, sectAEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - " + indgLevel, indgAEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Allocation Effect(sum) - " + indLevel, indAEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Interaction Effect (sum)", interactionEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      columns.add(new TSReturnsPAColumn("Selection Effect(sum)", selectionEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      
      // TotalEffectAnalytic is handed all five effect analytics, including the allocation effect
      // at all three GICS levels, alongside selection and interaction.
      List<ItfEffect> effectsToSum = Lists.newArrayList();
      effectsToSum.add(selectionEffect);
      effectsToSum.add(interactionEffect);
      effectsToSum.add(sectAEffect);
      effectsToSum.add(indAEffect);
      effectsToSum.add(indgAEffect);
      TotalEffectAnalytic totalAllocationEffect = new TotalEffectAnalytic(pf, scaledBenchmark, effectsToSum);
      // Only the daily table carries this total column; the linked columns built later leave it
      // out.
      columns.add(new TSReturnsPAColumn("Total Allocation Effect(sum)", totalAllocationEffect, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
      
      // classification hierarchy
      ClassificationAnalytic clsf = new ClassificationLookup("GICS");
      ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
      ClassificationAnalytic indgrp = new SelectClassificationLevel(clsf, indgLevel);
      ClassificationAnalytic ind = new SelectClassificationLevel(clsf, indLevel);
      
      // Nests the three levels selected from the same GICS lookup, with sectors combined with
      // industry groups first and industries on top, to form the row tree whose root is walked
      // when printing.
      clsf = new CombineClassifications(new CombineClassifications(sectors, indgrp), ind);
      
      PATableConfiguration config = new PATableConfiguration(clsf, true, columns);
      
      // create time series parameters
      ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
      // Trading days are tied to the factor risk model with this id, as the element type set next
      // states.
      tsp.setTradingDayElementId("US2TeltavoMH");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
      tsp.setStartDate(new LocalDate("2009-05-31"));
      tsp.setEndDate(new LocalDate("2009-06-5"));
      
      // The table is built from config, context and tsp together, and its rows are then read by
      // period and classification node.
      TimeSeriesReturnsPATable table = TableFactory.createTimeSeriesReturnsPATable(config, context, tsp, true);
      
      // print is used instead of println, so the header cells printed by printSummaryRow continue
      // on the same line after "Period".
      System.out.print("Period");
      ExampleUtil.printSummaryRow(table.getHeaderRow());
      
      // Makes one pass over the whole attribution tree per period, using the traversal defined in
      // TSReturnsPATableExampleDB.
      for (SinglePeriod period: table.getTimeSeriesPeriodData().getPeriods())
      {
         TSReturnsPATableExampleDB.traverseNodes(table.getAttributionScheme().getRoot(), period, table);
      }
      
      // now with a few linking options
      tsp.setReportingFrequency(Frequency.ENTIRE);
      
      // create some more columns
      columns = Lists.newArrayList();
      // The same tsp object is reused with ENTIRE reporting frequency, so the second table keeps
      // the first table's dates and trading-day settings; these columns have no accumulator and
      // reduce through a Carino linker reducer instead.
      columns.add(createLinkedAttributionColumn("Allocation-Effect(sum) - " + sectorLevel, sectAEffect, folioReturn, benchmarkReturn));
      columns.add(createLinkedAttributionColumn("Allocation-Effect(sum) - " + indgLevel, indgAEffect, folioReturn, benchmarkReturn));
      columns.add(createLinkedAttributionColumn("Allocation-Effect(sum) - " + indLevel, indAEffect, folioReturn, benchmarkReturn));
      columns.add(createLinkedAttributionColumn("Interaction-Effect (sum)", interactionEffect, folioReturn, benchmarkReturn));
      columns.add(createLinkedAttributionColumn("Selection-Effect(sum)", selectionEffect, folioReturn, benchmarkReturn));
      
      // now create a table with linked attribution over the whole range of dates
      config = new PATableConfiguration(clsf, true, columns);
      
      // The second table is rebuilt from the new columns and the changed tsp, but shares the clsf
      // tree with the first table.
      table = TableFactory.createTimeSeriesReturnsPATable(config, context, tsp, true);
      
      System.out.print("Period");
      ExampleUtil.printSummaryRow(table.getHeaderRow());
      
      for (SinglePeriod period: table.getTimeSeriesPeriodData().getPeriods())
      {
         TSReturnsPATableExampleDB.traverseNodes(table.getAttributionScheme().getRoot(), period, table);
      }
   }
   
   /**
    * Creates one CarinoLinker per call and hands it to both the CarinoLinkerReducer and the
    * column, so a column and its reducer use the same linker while separate columns never share
    * one; the accumulator argument is null.
    */
   private static TSReturnsPAColumn createLinkedAttributionColumn(String colName, ReturnBasedPAAnalytic analytic, SummaryDoubleAnalytic folioReturn, SummaryDoubleAnalytic benchmarkReturn)
   {
      CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);
      return new TSReturnsPAColumn(colName, analytic, null, new CarinoLinkerReducer(linker), linker);
   }
}
