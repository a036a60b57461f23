package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetActiveHoldingsAnalytic;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetImpliedAlphasAnalytic;
import com.teltavo.ati.analytics.asset.AssetMctrAnalytic;
import com.teltavo.ati.analytics.asset.AssetPredictedBetasAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.universe.AssetUnionAnalytic;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Example to show how to create an AssetTable with a number of different asset analytics.
 */
public final class RealisticAssetTableExample {
  /**
   * All members are static, so the class is never instantiated.
   */
  private RealisticAssetTableExample() { /* empty constructor */ }

  public static void main(String[] args) {
    long start = System.currentTimeMillis();

    // Build a data controller object. This datacontroller allows all analytics to work.
    IDataController controller = SampleDataController.getInstance();

    // Create an asset table.
    AssetTable table = buildAssetTable(controller, SampleDataController.DATE, "USD", "nonTrivialPrices",
        "exchangeRates", "desc", "sharesBM", "pf3", "TestModel", "ticker", "ticker", "ticker", "ticker");

    // print table to screen.
    System.out.print("AID|Desc");
    // The row prefix above is printed without a newline, so the header continues that same line.
    ExampleUtil.printSummaryRow(table.getHeaderRow());
    for (Asset a: table.getRowKeys()) {
      ExampleUtil.printAssetRow(table.getRow(a));
    }

    // Elapsed milliseconds cover both building and printing the table.
    System.out.println("Done: " + (System.currentTimeMillis() - start));
  }

  /**
   * Build an AssetTable based on the parameters.
   * The analytics are driven off of attributes named by the parameters, so the same
   * method can build tables for different inputs.
   * 
   * @param controller - datacontroller instance to use.
   * @param date - the analytic date to use.
   * @param baseCurrency - the base currency to use.
   * @param prices - the asset attribute to use for price.
   * @param xRates - the currency attribute to use for exchange rates.
   * @param assetDesc - the asset attribute giving asset descriptions.
   * @param benchmark - the portfolio used as a benchmark.
   * @param portfolio - the portfolio to make the table for.
   * @param riskModel - the risk model to use.
   * @param tickers - the asset attribute for tickers.
   * @param cusips - the asset attribute for cusips.
   * @param sedols - the asset attribute for sedols.
   * @param isins - the asset attribute for isins.
   * @return an AssetTable that has the desired parameters.
   */
  public static AssetTable buildAssetTable(IDataController controller, LocalDate date, String baseCurrency, String prices, String xRates,
      String assetDesc, String benchmark, String portfolio, String riskModel, String tickers, String cusips, String sedols, String isins) {
    // Create an analytics context to handle data
    AnalyticsContext context = new AnalyticsContext(controller, date, baseCurrency, prices, xRates, assetDesc, AssetReturnStrategy.GROSS_RETURN, 0);
    // Store some additional parameters that will be used later.
    context.setParameter("benchmark", benchmark);
    // Keys must match the "${...}" placeholders used by the analytics below; a renamed key leaves
    // its placeholder unresolved.
    context.setParameter("portfolio", portfolio);
    context.setParameter("riskmodel", riskModel);
    // The "${prices}" placeholders below read this parameter, not the price argument given to the
    // context constructor.
    context.setParameter("prices", prices);
    context.setParameter("tickers", tickers);
    context.setParameter("cusips", cusips);
    context.setParameter("sedols", sedols);
    context.setParameter("isins", isins);

    // Specify some common analytics needed.
    // Get the benchmark from an attribute and convert it to base currency
    AssetDoubleAnalytic bm = new AttributeLookupAsBaseCurrencyAssetDouble("${benchmark}");
    // Get the selected portfolio.
    PortfolioHoldings pf = new PortfolioHoldings("${portfolio}");
    // Get the reference value for the portfolio.
    SummaryDoubleAnalytic pfRefValue = new PortfolioReferenceValue(new PortfolioLookup("${portfolio}"));
    // Get the reference value for the benchmark.
    SummaryDoubleAnalytic bmRefValue = new TotalValueAnalytic(bm);
    // Get the active holdings of the portfolio
    AssetDoubleAnalytic activeHold =
        new AssetActiveHoldingsAnalytic(pf, new AssetArithmeticOperationAnalytic(bm,
            new ScalarOperator(bmRefValue, pfRefValue, ArithmeticOperator.DIVIDE), ArithmeticOperator.DIVIDE));

    // specify a risk model lookup
    FactorRiskModelLookup frm = new FactorRiskModelLookup("${riskmodel}");

    // Specify the universe
    AssetAnalytic<?> universe = new AssetUnionAnalytic(pf, bm);

    // Specify the columns
    List<AssetAnalyticColumn<?>> columns = Lists.newArrayList();
    // main passes "ticker" for all four identifier attributes, so these four columns show the same
    // values there.
    columns.add(new AssetAnalyticColumn("Ticker", new StringAttributeLookup("${tickers}")));
    columns.add(new AssetAnalyticColumn("ISIN", new StringAttributeLookup("${isins}")));
    columns.add(new AssetAnalyticColumn("Sedol", new StringAttributeLookup("${sedols}")));
    columns.add(new AssetAnalyticColumn("Cusip", new StringAttributeLookup("${cusips}")));

    columns.add(new AssetAnalyticColumn("price", new CurrencyValueAttributeLookup("${prices}")));
    // Share count is holding value over price, both taken in base currency so the currency
    // cancels. This divisor uses the base-currency price lookup, not the raw price shown in the
    // price column.
    columns.add(new AssetAnalyticColumn("pf(#)",
        new AssetArithmeticOperationAnalytic(pf, new AttributeLookupAsBaseCurrencyAssetDouble("${prices}"), ArithmeticOperator.DIVIDE)));
    columns.add(new AssetAnalyticColumn("pf($)", pf));
    AssetDoubleAnalytic pfPct = new AssetArithmeticOperationAnalytic(pf, pfRefValue, ArithmeticOperator.DIVIDE);
    columns.add(new AssetAnalyticColumn("pf(%)", pfPct));
    AssetDoubleAnalytic mctr = new AssetMctrAnalytic(frm, pf);
    columns.add(new AssetAnalyticColumn("MCTR", mctr));
    // Square root of total variance gives volatility in currency, and dividing by the reference
    // value makes it a fraction. Example: variance 1.0e10 gives 1.0e5, and over a reference value
    // of 2.0e6 that is 0.05.
    SummaryDoubleAnalytic pfRisk =
        new ScalarOperator(new ScalarOperator(new TotalVarianceAnalytic(frm, pf), new DoubleWrapper(0.5), ArithmeticOperator.POWER), pfRefValue, ArithmeticOperator.DIVIDE);
    // Risk share per asset is MCTR divided by portfolio risk, times the asset's weight. Example:
    // MCTR 0.06, pfRisk 0.05 and weight 0.1 give 0.06 / 0.05 * 0.1 = 0.12.
    columns.add(new AssetAnalyticColumn("risk(%)",
        new AssetArithmeticOperationAnalytic(new AssetArithmeticOperationAnalytic(mctr, pfRisk, ArithmeticOperator.DIVIDE), pfPct, ArithmeticOperator.MULTIPLY)));

    columns.add(new AssetAnalyticColumn("bm(#)",
        new AssetArithmeticOperationAnalytic(bm, new AttributeLookupAsBaseCurrencyAssetDouble("${prices}"), ArithmeticOperator.DIVIDE)));
    columns.add(new AssetAnalyticColumn("bm($)", bm));
    AssetDoubleAnalytic bmPct = new AssetArithmeticOperationAnalytic(bm, bmRefValue, ArithmeticOperator.DIVIDE);
    columns.add(new AssetAnalyticColumn("bm(%)", bmPct));
    columns.add(new AssetAnalyticColumn("aHold($)", activeHold));
    // Active weight is divided by the portfolio reference value, so aHold(%) uses the same scale
    // as pf(%).
    AssetDoubleAnalytic apfPct = new AssetArithmeticOperationAnalytic(activeHold, pfRefValue, ArithmeticOperator.DIVIDE);
    columns.add(new AssetAnalyticColumn("aHold(%)", apfPct));
    // The MCTR analytic is reused with active holdings in place of portfolio holdings.
    AssetDoubleAnalytic mcar = new AssetMctrAnalytic(frm, activeHold);
    // Same construction as pfRisk but on active holdings, and still divided by the portfolio
    // reference value rather than the benchmark's.
    SummaryDoubleAnalytic apfRisk = new ScalarOperator(new ScalarOperator(new TotalVarianceAnalytic(frm, activeHold), new DoubleWrapper(0.5), ArithmeticOperator.POWER), pfRefValue, ArithmeticOperator.DIVIDE);
    columns.add(new AssetAnalyticColumn("aRisk(%)",
        new AssetArithmeticOperationAnalytic(new AssetArithmeticOperationAnalytic(mcar, apfRisk, ArithmeticOperator.DIVIDE), apfPct, ArithmeticOperator.MULTIPLY)));
    
    columns.add(new AssetAnalyticColumn("iAlpha", new AssetImpliedAlphasAnalytic(frm, bm, new DoubleWrapper(1.2), pfRefValue)));
    columns.add(new AssetAnalyticColumn("pBeta", new AssetPredictedBetasAnalytic(frm, bmPct)));

    // Rows come from the union of portfolio and benchmark, so an asset held by either one gets a
    // row.
    AssetTableConfiguration config = new AssetTableConfiguration(universe, columns);
    AssetTable table = TableFactory.createAssetTable(config, context);

    return table;
  }
}
