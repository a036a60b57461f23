/*
 * Builds a daily time series factor PA table for the portfolio's active holdings and prints, for
 * each period, one line per node of the risk decomposition scheme in depth-first order. main
 * defines the contribution, linked contribution, exposure, predicted, realized and Bayesian risk
 * columns, along with cumulative variants of the three risk columns. It then wraps them in a
 * configuration for the named risk model and evaluates the table over a daily window.
 * traverseNodes recurses from the scheme root, looks up the row for each period and node pair, and
 * prints its values separated by "|". getDataController must succeed first, because the context
 * needs its controller.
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
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioExposureAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPredictedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPARealizedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAScaleAnalytic;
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
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSFactorBasedPADecomConfiguration;
import com.teltavo.ati.table.timeseries.TSFactorPAColumn;
import com.teltavo.ati.table.timeseries.TimeSeriesFactorPATable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.accumulator.SumAccumulator;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Example that builds a time series factor PA table from the database and prints the
 * classification tree rows for each period.
 */
public final class TSFactorPATableExampleDB
{
  /**
   * There is no harm in just defining the constructor as private without any implementation.
   */
  private TSFactorPATableExampleDB()
  {
    // deliberately empty constructor
  }

  /**
   * The columns must be complete before the configuration is created, and tsp must be fully set
   * before the table is built, because creating the table evaluates everything.
   */
  public static void main(String[] args) throws IOException, TimeSeriesException
  {
    // Get the data controller
    IDataController controller = getDataController();
    String portfolioId = "Portfolio Example";
    String benchmarkId = "market.Sample Benchmark";

    TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
    context.setParameter("portfolioId", "Portfolio Example");

    // Create all the necessary columns
    List<TSFactorPAColumn> columns = Lists.newArrayList();
  
    // Define column analytics
    AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioId, benchmarkId);
    SummaryDoubleAnalytic refValue = new PortfolioReferenceValue(new PortfolioLookup(portfolioId));
    PortfolioHoldings pf= new PortfolioHoldings(portfolioId);
    AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
    // benchmarkId is non-null here, so active holdings come from getActiveHoldings. With a null
    // benchmark, the portfolio holdings would be used as they are.
    AssetDoubleAnalytic activeHoldings = (benchmarkId == null) ? pf : AnalyticsUtils.getActiveHoldings(portfolioId, benchmarkId);
    SummaryDoubleAnalytic folioBaseCurrencyReturn = new WeightedTotalValueAnalytic(pf, dailyReturn);
    SummaryDoubleAnalytic bhBaseCurrencykReturn = new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn);
    // These two returns, each expressed as a fraction of the reference value, are used only by the
    // Carino linker of the "Contribution(cum)" column.
    SummaryDoubleAnalytic folioReturn = new ScalarOperator(folioBaseCurrencyReturn, refValue, ArithmeticOperator.DIVIDE);
    SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(bhBaseCurrencykReturn, refValue, ArithmeticOperator.DIVIDE);
    // Contribution and exposure analytics
    PAFactorAnalytic contribution = new FactorPAScaleAnalytic(
      new FactorPAPortfolioContributionAnalytic(activeHoldings), refValue); 
    FactorPAScaleAnalytic exposure=new FactorPAScaleAnalytic(
	      new FactorPAPortfolioExposureAnalytic(activeHoldings), refValue);
    // Define analytic for variance
    SummaryDoubleAnalytic refSqr = new ScalarOperator(refValue, DoubleWrapper.TWO, ArithmeticOperator.POWER);
    PAFactorAnalytic variance = new FactorPAScaleAnalytic(new FactorPAVarianceAnalytic(activeHoldings), refSqr); 
    // Predicted risk from the variance
    FactorPAPredictedRiskAnalytic predictedRisk = new FactorPAPredictedRiskAnalytic(variance, RiskScalingType.ANNUALIZED);
    // Realized and Bayesian risk, using a constant half life
    SummaryDoubleAnalytic bayesianHalfLife = new DoubleWrapper(2.0);
    // Realized risk is derived from the contribution series itself, not from the variance.
    FactorPARealizedRiskAnalytic realizedRisk=new FactorPARealizedRiskAnalytic(contribution, RiskScalingType.ANNUALIZED);
    PAFactorAnalytic bayesianRisk = new FactorPABayesianRiskAnalytic(predictedRisk, realizedRisk, bayesianHalfLife);
 // Add the columns
    columns.add(new TSFactorPAColumn("Contribution", contribution));
    // Linked contributions
    columns.add(new TSFactorPAColumn("Contribution(cum)", contribution, new SumAccumulator(), null, new CarinoLinker(folioReturn, benchmarkReturn, PortfolioType.ACTIVE)));
    columns.add(new TSFactorPAColumn("Exposure", exposure));
    columns.add(new TSFactorPAColumn("Predicted Risk", predictedRisk));
    columns.add(new TSFactorPAColumn("Realized Risk", realizedRisk));
    columns.add(new TSFactorPAColumn("Bayesian Risk", bayesianRisk));

    // The trailing true selects the cumulative form. The cumulative Bayesian risk combines the
    // cumulative predicted and realized risks with the same half-life.
    FactorPARealizedRiskAnalytic  cumulativeRealizedRisk = new FactorPARealizedRiskAnalytic(contribution, RiskScalingType.ANNUALIZED, true);
    FactorPAPredictedRiskAnalytic cumulativePredictedRisk = new FactorPAPredictedRiskAnalytic(variance, RiskScalingType.ANNUALIZED, true);
    PAFactorAnalytic cumulativeBayesianRisk = new FactorPABayesianRiskAnalytic(cumulativePredictedRisk, cumulativeRealizedRisk, bayesianHalfLife);
    columns.add(new TSFactorPAColumn("Realized Risk(cum)", cumulativeRealizedRisk));
    columns.add(new TSFactorPAColumn("Predicted Risk(cum)", cumulativePredictedRisk));
    columns.add(new TSFactorPAColumn("Bayesian Risk(cum)", cumulativeBayesianRisk));
    // The model looked up here must be the same one named as the trading-day element below, or the
    // periods and the factor data would come from different models.
    FactorRiskModelAnalytic frm = new FactorRiskModelLookup("US2TeltavoMH");
   
   
    ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);
    boolean computeMarketTiming = true;
    String marketPortfolio = "market.Sample Benchmark";
    TSFactorBasedPADecomConfiguration config=
        new TSFactorBasedPADecomConfiguration(frm, portfolioId,
            benchmarkId, null, scheme, true,
        "market.Sample Benchmark", columns);

    // Daily periods over the time series window
    ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
    tsp.setTradingDayElementId("US2TeltavoMH");
    tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
    
    // Set up the time series window
   
    tsp.setStartDate(new LocalDate("2009-05-31"));
    tsp.setEndDate(new LocalDate("2009-06-06"));
    
    // Passing true here makes this call return the evaluated table whose rows are printed below.
    TimeSeriesFactorPATable table1 = TableFactory.createTimeSeriesFactorPATable(config, context, tsp, true);
    ClassificationScheme schema1=table1.getRiskDecompositionScheme();
    // Print columns
    System.out.print("Period");
    // The header values are printed on the same line after the "Period" label.
    ExampleUtil.printSummaryRow(table1.getHeaderRow());

    // Print records
    for (SinglePeriod period : table1.getTimeSeriesPeriodData().getPeriods())
    {
      // Each walk starts at the root with no parent, an empty prefix and level 0.
      traverseNodes(schema1.getRoot(), null, period, table1,"",0);
    }
  }
  /**
   * Prints the row for the given node and then recurses into its children depth-first, adding one
   * dash to the prefix per level. For example, a grandchild of the root is printed with the prefix
   * "--".
   */
  public static void traverseNodes(ClassificationNode node, ClassificationNode parentNode, SinglePeriod period, TimeSeriesFactorPATable table, String levelPrefix, int level)
  {
    TimeSeriesRowKey<ClassificationNode> rowKey=new TimeSeriesRowKey<ClassificationNode>(period, node);
    // Rows are looked up by the (period, node) pair, so each node is printed once for every
    // period.
    Table.Row<TimeSeriesRowKey<ClassificationNode>> row=table.getRow(rowKey);
    // Each line begins "start-end:" followed by the dash prefix and the node name.
    System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString()+"-"+rowKey.getKeyPeriod().getEndOfPeriod().toString()+":"+levelPrefix+rowKey.getKeyObject().getName());
    int cols=row.getColumnCount();
    for(int i=0; i< cols; i++)
    {
      // String concatenation turns a null value into "null", so missing values still keep their
      // column position.
      System.out.print("|" +row.getValue(i));
    }
    // The node's line is ended before any child is printed, which keeps one node per line.
    System.out.println();
    for (ClassificationNode child : node.getChildren())
    {
      traverseNodes(child, node, period, table, levelPrefix+'-', level+1);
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
    	try
    	{
    		// Unlike the other example, the password argument goes through
    		// DigestUtil.scrambleString before getInstance. On failure the stack trace is printed
    		// and an unchecked exception is thrown.
    		return DirectDataControllerFactory.getInstance(dsp, "teltavo", new DigestUtil()
    		.scrambleString("PASSWORD_PLACEHOLDER"));
    	}
    	catch (ValidationException e)
    	{
    		e.printStackTrace();
    		throw new IllegalStateException("Could not create the data controller", e);
    	} 
    }
}
