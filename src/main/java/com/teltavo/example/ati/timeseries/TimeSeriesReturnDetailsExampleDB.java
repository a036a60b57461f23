/*
 * Builds a daily summary table that splits one portfolio's return into many parts, then prints it.
 * The parts are benchmark, active, long and short, factor and specific, overweight and
 * underweight, and industry and style factor-group returns, plus a count of assets without
 * returns. Each return column is a weighted total of base-currency returns over some holdings,
 * divided by the same portfolio reference value. Specific returns subtract the factor total from
 * the matching total before that division. Output goes through
 * TimeSeriesSummaryTableExampleDB.printTable.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.FactorGroupReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.LocalDate;

public final class TimeSeriesReturnDetailsExampleDB {
   /**
    * Private constructor, since the class only holds the static entry point.
    */
   private TimeSeriesReturnDetailsExampleDB() {

   }

   public static void main(final String[] args) throws TimeSeriesException {
      final IDataController controller = ExampleUtil.getDataController();

      final TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price",
            "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);

      String folio = "Portfolio Example";
      String benchmark = "market.Sample Benchmark";

      // The context parameter uses the same id as the holdings and reference value below, so they
      // must stay consistent.
      context.setParameter("portfolioId", folio);
      List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();
      
      //active holdings = portfolio - bmk
      PortfolioHoldings pf = new PortfolioHoldings(folio);
      // activeHolding is reused by the active return, active factor, overweight, underweight and
      // active style columns.
      AssetDoubleAnalytic activeHolding = AnalyticsUtils.getActiveHoldings(folio, benchmark);

      // Portfolio reference value
      SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(folio));

      //number of assets without returns
      SummaryDoubleAnalytic numAssetNoReturn = AnalyticsUtils.getNumAssetsWithoutReturns(folio);
      // A column without an accumulator shows each period's own count.
      TSSummaryAnalyticColumn<Double> numAssetNoReturnCol = new TSSummaryAnalyticColumn<Double>("#AssetsNoReturn", numAssetNoReturn);
      columns.add(numAssetNoReturnCol);

      //portfolio return
      AssetDoubleAnalytic ret2 = new AssetBaseCurrencyReturn();
      // pfReturn stays undivided so the specific-return subtraction can reuse it before the single
      // division by ref.
      SummaryDoubleAnalytic pfReturn = new WeightedTotalValueAnalytic(pf, ret2);
      // A weighted total of 1,500 against a reference value of 100,000 prints 0.015.
      TSSummaryAnalyticColumn<Double> pf3ReturnCol = new TSSummaryAnalyticColumn<Double>("return", new ScalarOperator(pfReturn, ref, ArithmeticOperator.DIVIDE));
      columns.add(pf3ReturnCol);
      
      //bmk return
      SummaryDoubleAnalytic bhReturn = new WeightedTotalValueAnalytic(AnalyticsUtils.getBenchmarkScaledToPortfolio(folio, benchmark), ret2);
      // The benchmark is scaled to the portfolio's total value, so dividing by the portfolio
      // reference value puts it on the same base as the return column.
      TSSummaryAnalyticColumn<Double> pf3BmkReturnCol = new TSSummaryAnalyticColumn<Double>("bmk-return", new ScalarOperator(bhReturn, ref, ArithmeticOperator.DIVIDE));
      columns.add(pf3BmkReturnCol);
      
      //active return      
      SummaryDoubleAnalytic activeReturn = new WeightedTotalValueAnalytic(activeHolding, ret2);
      // Built from the active holdings directly, rather than by subtracting the benchmark column
      // from the return column.
      TSSummaryAnalyticColumn<Double> pf3ActiveReturnCol = new TSSummaryAnalyticColumn<Double>("active-return", new ScalarOperator(activeReturn, ref, ArithmeticOperator.DIVIDE));
      columns.add(pf3ActiveReturnCol);
        
      //pf long/short returns
      SummaryDoubleAnalytic longReturns = new WeightedTotalValueAnalytic(AnalyticsUtils.getLongHoldings(pf), ret2);
      // Only the long side of pf contributes, but the denominator is still the whole portfolio's
      // reference value.
      TSSummaryAnalyticColumn<Double> pfLongReturnCol = new TSSummaryAnalyticColumn<Double>("long return", new ScalarOperator(longReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(pfLongReturnCol);
      
      SummaryDoubleAnalytic shortReturns = new WeightedTotalValueAnalytic(AnalyticsUtils.getShortHoldings(pf), ret2);
      // Divided by the same reference value, so it is expressed on the whole portfolio's base
      // rather than the short book's own.
      TSSummaryAnalyticColumn<Double> pfShortReturnCol = new TSSummaryAnalyticColumn<Double>("short return", new ScalarOperator(shortReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(pfShortReturnCol);
      
      // The same risk model id is the trading-day element below, so factor returns and periods
      // come from one model.
      FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup("US2TeltavoMH");
      
      //factor/spec returns
      SummaryDoubleAnalytic factorReturn = new FactorReturnAnalytic(frmAnalytic, pf);
      // Factor return of the portfolio holdings under the risk model, divided by ref.
      TSSummaryAnalyticColumn<Double> factorReturnCol = new TSSummaryAnalyticColumn<Double>("factor Return", new ScalarOperator(factorReturn, ref, ArithmeticOperator.DIVIDE));      
      columns.add(factorReturnCol);
      
      // Subtracting before dividing: (1,500 − 900) / 100,000 = 0.006, the same as 0.015 − 0.009.
      SummaryDoubleAnalytic specificReturn = new ScalarOperator(pfReturn, factorReturn, ArithmeticOperator.SUBTRACT);
      TSSummaryAnalyticColumn<Double> specificReturnCol = new TSSummaryAnalyticColumn<Double>("specific Return", new ScalarOperator(specificReturn, ref, ArithmeticOperator.DIVIDE));      
      columns.add(specificReturnCol);
            
      //factor/spec active returns      
      SummaryDoubleAnalytic activeFactorReturn = new FactorReturnAnalytic(frmAnalytic, activeHolding);
      // The active counterpart of the factor column, using activeHolding in place of pf.
      TSSummaryAnalyticColumn<Double> activeFactorReturnCol = new TSSummaryAnalyticColumn<Double>("active factor Return", new ScalarOperator(activeFactorReturn, ref, ArithmeticOperator.DIVIDE));      
      columns.add(activeFactorReturnCol);
      
      // Uses the undivided activeReturn and activeFactorReturn, as the portfolio specific return
      // does.
      SummaryDoubleAnalytic activeSpecificReturn = new ScalarOperator(activeReturn, activeFactorReturn, ArithmeticOperator.SUBTRACT);
      TSSummaryAnalyticColumn<Double> activeSpecificReturnCol = new TSSummaryAnalyticColumn<Double>("active specific Return", new ScalarOperator(activeSpecificReturn, ref, ArithmeticOperator.DIVIDE));      
      columns.add(activeSpecificReturnCol);
      
      //Overweight underweight
      SummaryDoubleAnalytic overWeightReturns = new WeightedTotalValueAnalytic(AnalyticsUtils.getLongHoldings(activeHolding), ret2);
      // Takes the long side of activeHolding, so only positions held above the benchmark
      // contribute.
      TSSummaryAnalyticColumn<Double> overWeightReturnCol = new TSSummaryAnalyticColumn<Double>("overWeightReturn", new ScalarOperator(overWeightReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(overWeightReturnCol);
      
      SummaryDoubleAnalytic underWeightReturns = new WeightedTotalValueAnalytic(AnalyticsUtils.getShortHoldings(activeHolding), ret2);
      // Takes the short side of activeHolding, the positions held below the benchmark.
      TSSummaryAnalyticColumn<Double> underWeightReturnCol = new TSSummaryAnalyticColumn<Double>("underWeightReturn", new ScalarOperator(underWeightReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(underWeightReturnCol);
      
      // Restricts the factor return to the group named "Industry" for the portfolio's own
      // holdings.
      SummaryDoubleAnalytic indReturns = new FactorGroupReturnAnalytic(frmAnalytic, pf, new StringWrapper("Industry"));
      TSSummaryAnalyticColumn<Double> indFactorRetCol = new TSSummaryAnalyticColumn<Double>("Industry Factor Ret", new ScalarOperator(indReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(indFactorRetCol);
   
      // Uses the group named "Style" over the active holdings instead of the portfolio.
      SummaryDoubleAnalytic activeStyleReturns = new FactorGroupReturnAnalytic(frmAnalytic, activeHolding, new StringWrapper("Style"));
      TSSummaryAnalyticColumn<Double> activeStyleFactorRetCol = new TSSummaryAnalyticColumn<Double>("Active Style Factor Ret", new ScalarOperator(activeStyleReturns, ref, ArithmeticOperator.DIVIDE));
      columns.add(activeStyleFactorRetCol);
      
      
      TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

      // Daily frequency is given to the constructor, and daily sampling is set again after the
      // dates.
      ReportTsParameters tsp = new ReportTsParameters(Frequency.DAILY);
      tsp.setTradingDayElementId("US2TeltavoMH");
      tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
      tsp.setStartDate(new LocalDate("2009-05-31"));
      tsp.setEndDate(new LocalDate("2009-06-30"));
      tsp.setSamplingFrequency(Frequency.DAILY);

      // Every column is evaluated for each daily period between the start and end dates.
      TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, false);
       
      // Printing is handed to TimeSeriesSummaryTableExampleDB.printTable.
      TimeSeriesSummaryTableExampleDB.printTable(table);
   }
}
