/*
 * Builds a factor-based performance attribution table per asset for one portfolio against a
 * benchmark, then prints it and any evaluation exceptions. main first builds a table with no
 * columns only to read its merged risk decomposition scheme, and walks that scheme's "Factor" node
 * to learn the factor group names. It then creates one contribution column per group, next to
 * fixed columns for contribution, market timing, stock selection, asset return, average weights
 * and hit rate. Both table builds share the same risk model lookup, scheme, context and time
 * series parameters, so the factor list matches the final table. getDataController has to succeed
 * before any of this runs, because every analytic is evaluated through the controller it returns.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.performanceattribution.AssetFactorContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAAssetMarketTimingAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAAssetStringDoubleWrapper;
import com.teltavo.ati.analytics.performanceattribution.FactorPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAScaleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAStockSelectionContributionAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSFactorBasedPAAssetTable;
import com.teltavo.ati.table.timeseries.TSFactorBasedPADecomConfiguration;
import com.teltavo.ati.table.timeseries.TSFactorPAColumn;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesFactorPATable;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.EntityWeightReducer;
import com.teltavo.ati.table.timeseries.reducer.HitRateReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Example that builds a time series factor based PA asset table from the database and prints it.
 */
public final class TSFactorBasedPAAssetTableExampleDB
{
  /**
   * There is no harm in just defining the constructor as private without any implementation.
   */
  private TSFactorBasedPAAssetTableExampleDB()
  {
    // deliberately empty constructor
  }

 /**
  * The steps run in a fixed order: the empty table has to exist before the columns are defined,
  * because the per-group columns depend on the factor group names read from its scheme.
  */
 public static void main(String[] args) throws IOException, TimeSeriesException
  {
    // getDataController throws when validation fails, so no null controller is passed into the
    // context.
    IDataController controller = getDataController();
    // Analytics are evaluated in USD, using the named price, exchange rate and description data
    // and gross asset returns.
    TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);

    String portfolioId = "Portfolio Example";
    String benchmarkId = "market.Sample Benchmark";
    // The parameter repeats the portfolio id as a literal instead of using portfolioId, so
    // changing the portfolio means editing both.
    context.setParameter("portfolioId", "Portfolio Example");
    // Set up the time series window
    String modelName = "US2TeltavoMH";
    // ENTIRE makes the whole window one period. The trading days come from the factor risk model
    // named below, which must be the same model that frm looks up.
    ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
    tsp.setTradingDayElementId(modelName);
    tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
    tsp.setStartDate(new LocalDate("2009-06-01"));
    tsp.setEndDate(new LocalDate("2009-06-05"));

    // Risk model and its common factors scheme
    FactorRiskModelAnalytic frm = new FactorRiskModelLookup(modelName);
    // The scheme is built from the risk model's common factors. The same instance goes into both
    // configurations, so the empty table and the final table classify factors the same way.
    ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);

    boolean computeMarketTiming = true;
    String marketPortfolio = "market.Sample Benchmark";

    // Create empty table to get the complete list of factors being used in the risk decomposition
    List<TSFactorPAColumn> emptyColumns = Lists.newArrayList();

    // The arguments match the final configuration except for the empty column list. This keeps the
    // merged scheme read here the same as the one the final table uses.
    TSFactorBasedPADecomConfiguration emptyTableConfig = new TSFactorBasedPADecomConfiguration(frm, portfolioId, benchmarkId, null, scheme, true,
        "market.Sample Benchmark", emptyColumns);
    TimeSeriesFactorPATable emptyTable = TableFactory.createTimeSeriesFactorPATable(emptyTableConfig, context, tsp, false);
    ClassificationScheme mergedScheme = emptyTable.getRiskDecompositionScheme();

    // Collect the factor group names and style factor names from the merged scheme
    ClassificationNode root = mergedScheme.getRoot();
    List<String> factorGroupNames = Lists.newArrayList();
    List<String> styleFactorNames = Lists.newArrayList();
    for (ClassificationNode factorTypeNode : root.getChildren())
    {
      // Only children of the top-level "Factor" node are read; other factor type nodes add no
      // columns.
      if ("Factor".equals(factorTypeNode.getName()))
      {
        for (ClassificationNode factorNode : factorTypeNode.getChildren())
        {
          // The "Factor-Covariance" node gets no column of its own, but it is still passed to
          // addStyleFactorName, which ignores it because its name is not the style group name.
          if (!"Factor-Covariance".equals(factorNode.getName()))
          {
            // The order of factorGroupNames follows the scheme's child order, and it sets the
            // order of the per-group columns added later.
            factorGroupNames.add(factorNode.getName());
          }
          addStyleFactorName(modelName, factorNode, styleFactorNames);
        }
      }
    }

    // Portfolio holdings
    PortfolioHoldings portfolioHoldings = new PortfolioHoldings(portfolioId);

    // Define column analytics
    SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup(portfolioId));
    AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
    // Summing daily base-currency returns weighted by holdings gives a currency amount. Dividing
    // it by the reference value on the next line turns it into a return: a total of 1,500 over a
    // reference of 100,000 gives 0.015.
    SummaryDoubleAnalytic folioBaseCurrencyReturn = new WeightedTotalValueAnalytic(portfolioHoldings, dailyReturn);
    SummaryDoubleAnalytic folioReturn = new ScalarOperator(folioBaseCurrencyReturn, refValue, ArithmeticOperator.DIVIDE);
    // The benchmark is scaled to the portfolio, so dividing its weighted return by the portfolio's
    // reference value gives a return on the same base.
    AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioId, benchmarkId);
    SummaryDoubleAnalytic bhBaseCurrencykReturn = new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn);
    SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(bhBaseCurrencykReturn, refValue, ArithmeticOperator.DIVIDE);
    // The three linkers share the same portfolio and benchmark return series and differ only in
    // PortfolioType. Each linked column uses the linker that matches its own return.
    CarinoLinker pfLinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.MANAGED);
    CarinoLinker bhLinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.BENCHMARK);
    CarinoLinker activeLinker = new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE);
    // Define original columns
    PAFactorAnalytic assetReturn = new FactorPAAssetStringDoubleWrapper(dailyReturn);
    AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioId, benchmarkId);
    List<TSFactorPAColumn> columns = Lists.newArrayList();
    // Each weight is the holding divided by the reference value through FactorPAScaleAnalytic. For
    // example, 5,000 held against a reference of 100,000 becomes 0.05.
    PAFactorAnalytic portfolioWeight = new FactorPAScaleAnalytic(new FactorPAPortfolioWeightAnalytic(portfolioHoldings), refValue);
    PAFactorAnalytic benchmarkWeight = new FactorPAScaleAnalytic(new FactorPAPortfolioWeightAnalytic(scaledBenchmark), refValue);
    PAFactorAnalytic activeWeight = new FactorPADoubleOperator(portfolioWeight, benchmarkWeight, ArithmeticOperator.SUBTRACT);
    PAFactorAnalytic assetContributionToPortfolio= new FactorPADoubleOperator(portfolioWeight, assetReturn, ArithmeticOperator.MULTIPLY);
    PAFactorAnalytic assetContributionToBenchMark= new FactorPADoubleOperator(benchmarkWeight, assetReturn, ArithmeticOperator.MULTIPLY);
    // The active contribution is the portfolio contribution minus the benchmark contribution,
    // which equals the active weight times the asset return.
    PAFactorAnalytic assetContributionToActiveReturn=new FactorPADoubleOperator(assetContributionToPortfolio,assetContributionToBenchMark,ArithmeticOperator.SUBTRACT);

    // The arguments are the column name, the per-period analytic, no accumulator, a Carino reducer
    // that links the periods, and the linker that reducer uses.
    columns.add(new TSFactorPAColumn("Contribution(pfAsset)", assetContributionToPortfolio, null, new CarinoLinkerReducer(pfLinker), pfLinker));
    columns.add(new TSFactorPAColumn("Contribution(bhAsset)", assetContributionToBenchMark, null, new CarinoLinkerReducer(bhLinker), bhLinker));
    columns.add(new TSFactorPAColumn("Contribution(active)", assetContributionToActiveReturn, null, new CarinoLinkerReducer(activeLinker), activeLinker));
   // The flag is always true here. Setting it to false drops the market timing column only.
   if(computeMarketTiming)
   {
     // Market timing and stock selection are computed from active holdings and scaled by the
     // reference value, so they are on the same base as the weight-based contributions.
     PAFactorAnalytic MarketTimingAnalytic = new FactorPAScaleAnalytic(new FactorPAAssetMarketTimingAnalytic(activeHoldings), refValue);
     columns.add(new TSFactorPAColumn("MarketTiming", MarketTimingAnalytic, null, new CarinoLinkerReducer(activeLinker), activeLinker));
   }

    PAFactorAnalytic stockSelection=new FactorPAScaleAnalytic(new FactorPAStockSelectionContributionAnalytic(activeHoldings, frm), refValue);
   columns.add(new TSFactorPAColumn("Stock selection Contribution", stockSelection, null, new CarinoLinkerReducer(activeLinker), activeLinker));

    for (String factorGroupName : factorGroupNames)
    {
      // StringWrapper passes the group name as the analytic's input, so each column holds the
      // assets' active contribution to that one factor group.
      PAFactorAnalytic assetContribAnalytic = new FactorPAScaleAnalytic(new AssetFactorContributionAnalytic(activeHoldings, new StringWrapper(factorGroupName)), refValue);
      columns.add(new TSFactorPAColumn(factorGroupName, assetContribAnalytic, null, new CarinoLinkerReducer(activeLinker), activeLinker));
    }

    // This column and the four after it are not linked. Asset return is compounded with
    // CumulativeReturnReducer, weights are averaged over the periods, and hit rate is derived from
    // the per-period active contribution.
    columns.add(new TSFactorPAColumn("Asset Return", assetReturn, null, new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer())));
    columns.add(new TSFactorPAColumn("Average portfolio weight", portfolioWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0d))));
    columns.add(new TSFactorPAColumn("Average benchmark weight", benchmarkWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0d))));
    columns.add(new TSFactorPAColumn("Average active weight", activeWeight, null, new EntityWeightReducer(new AverageValueReducer(0.0d))));
    columns.add(new TSFactorPAColumn("Hit Rate", assetContributionToActiveReturn, null, new TSRiskFactorTablePeriodReducer(new HitRateReducer())));

    // This configuration matches the empty one except that it carries the full column list.
    TSFactorBasedPADecomConfiguration config = new TSFactorBasedPADecomConfiguration(frm, portfolioId, benchmarkId, null, scheme, true,
        "market.Sample Benchmark", columns);

    // The final boolean is true here, while the empty table was built with false.
    TSFactorBasedPAAssetTable table = TableFactory.createTimeSeriesFactorPAAssetTable(config, context, tsp, true);

    // Print the table
    TSReturnsPAAssetTableExampleDB.printTable(table);

    // Print Evaluation exceptions in the table
    for (RuntimeException exc : table.getExceptions())
    {
      System.out.println(exc);
      // For evaluation failures, the analytic of the failing column is printed as well, which
      // shows which column definition caused the error.
      if (exc instanceof TimeSeriesEvaluationException)
      {
        System.out.println(((TimeSeriesEvaluationException) exc).getEvalEx().getColumn().getAnalytic());
      }
    }
  }
  /**
   * Adds the children of the node named modelName + ".Style", e.g. "US2TeltavoMH.Style", skipping
   * names that end in "-Covariance". Any other node adds nothing.
   */
  private static void addStyleFactorName(String modelName, ClassificationNode factorNode, List<String> styleFactorNames)
   {
     String styleFactorGrouName = modelName+".Style";
        // The name must match exactly, so the style group is found only when the model name in the
        // scheme equals modelName.
        if (styleFactorGrouName.equals(factorNode.getName()))
        {
          for(ClassificationNode styleFactorNode : factorNode.getChildren())
          {
            // A suffix check is used here, while main compares against the whole name
            // "Factor-Covariance". A child such as "X-Covariance" is therefore skipped only by
            // this method.
            if(!styleFactorNode.getName().endsWith("-Covariance"))
            {
              styleFactorNames.add(styleFactorNode.getName());
            }
          }
        }
   }
 // Creates a direct data controller for the demo database
    private static IDataController getDataController()
    {
      String user = "teltavo";
      String password = "PASSWORD_PLACEHOLDER";
    	// The arguments are the user, the password, a JDBC URL for a PostgreSQL database, and the
    	// PostgreSQL JDBC driver class.
    	DataSourceProperties dsp = new DataSourceProperties("teltavo", "PASSWORD_PLACEHOLDER",
		  "jdbc:postgresql://localhost:5432/axiomadb_demo",
		  "org.postgresql.Driver");
    	// On a ValidationException the stack trace is printed and an IllegalStateException is
    	// thrown.
    	try
    	{
    		// The user and password are supplied twice: inside dsp and again as plain arguments to
    		// getInstance.
    		return DirectDataControllerFactory.getInstance(dsp, "teltavo", "PASSWORD_PLACEHOLDER");
    	}
    	catch (ValidationException e)
    	{
    		e.printStackTrace();
    		throw new IllegalStateException("Could not create the data controller", e);
    	} 
    }
}
