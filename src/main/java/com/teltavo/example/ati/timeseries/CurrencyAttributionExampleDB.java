/*
 * Builds and prints a currency attribution table for one portfolio against its benchmark. A
 * time-series context runs on a database-backed data controller. Portfolio and benchmark returns
 * are the weighted daily base-currency change divided by the portfolio's reference value.
 * Currency, cash and stock weight columns are scaled by the portfolio's reference size and
 * averaged per period. Local excess, currency effect, cross product and total base excess columns
 * come in managed, benchmark and active forms, each linked with a Carino linker. The columns are
 * grouped by a sector classification level, and the table is evaluated over a date range driven by
 * the portfolio's trading days. The program prints each row and then every exception the table
 * collected.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAScaleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.currency.AssetLocalCurrencySymbol;
import com.teltavo.ati.analytics.performanceattribution.currency.CurrencyAnalyticsUtils;
import com.teltavo.ati.analytics.performanceattribution.currency.ReturnsPACurrencyDoubleWrapper;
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
import com.teltavo.ati.table.timeseries.TSReturnsPACurrencyTable;
import com.teltavo.ati.table.timeseries.TimeSeriesEvaluationException;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.currency.Currency;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

public final class CurrencyAttributionExampleDB
{
    private CurrencyAttributionExampleDB()
    {
        // suppress constructor
    }

    /**
     * Demonstrates how currency attribution analytics can be used.
     * @param args
     * @throws TimeSeriesException
     * @throws IOException
     */
    public static void main(String [] args) throws IOException, TimeSeriesException
    {
        // If the configuration fails validation, getDataController throws IllegalStateException
        // and nothing below runs.
        IDataController controller = getDataController();
                
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
        String portfolioID = "PF_Mult_port";
        // Only the portfolio id is set as a context parameter; every other analytic in this method
        // names the portfolio and benchmark by literal id.
        context.setParameter("portfolioId", "PF_Mult_port");
        PortfolioHoldings pf = new PortfolioHoldings("PF_Mult_port");

        String benchmarkID = "PF_Mult_bench";
        
        //Benchmark
        AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio("PF_Mult_port", "PF_Mult_bench");
        
        //Daily return == dollar value change
        AssetDoubleAnalytic dailyReturn = new AssetBaseCurrencyReturn();
        
        // Portfolio and benchmark returns share this denominator, so both read as change per unit
        // of the portfolio's reference value. For example, a weighted change of 50 over a
        // reference of 1000 gives 0.05.
        SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup("PF_Mult_port"));
    
        //Portfolio Return
        SummaryDoubleAnalytic folioReturn = new ScalarOperator(new WeightedTotalValueAnalytic(pf, dailyReturn),ref,ArithmeticOperator.DIVIDE);
        
        //Benchmark Return
        SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(scaledBenchmark, dailyReturn),ref,ArithmeticOperator.DIVIDE);
        
        //Create list of PA columns 
        List<TSReturnsPAColumn> columns = Lists.newArrayList();
        
        //Risk free rate
        ReturnBasedPAAnalytic riskFreeRate = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getCurrencyRiskFreeRate());
        // This one scaling is passed to every cumulative reducer and every linked column, so
        // changing it changes all of them together.
        ReturnScalingType returnScaling = ReturnScalingType.CUMULATIVE;

        // A null fifth argument means the column has no linker, unlike the attribution columns
        // built by createLinkedAttributionColumn. Here each period's values go through a
        // cumulative reducer wrapped for the per-currency risk-factor rows.
        columns.add(new TSReturnsPAColumn("riskFreeRate", riskFreeRate, null, new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer(returnScaling)), null));

        //Exchange rate return
        ReturnBasedPAAnalytic exchRateReturn = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getCurrencyExcahgeRateReturn(context.getBaseCurrencyName()));
        
        //Asset symbol
        AssetLocalCurrencySymbol assetSymbol = new AssetLocalCurrencySymbol();
        
        //Cumulative exchange rate return 
        columns.add(new TSReturnsPAColumn("exchangeRateReturn", exchRateReturn, null, new TSRiskFactorTablePeriodReducer(new CumulativeReturnReducer(returnScaling)), null));

        
        //local currency weight columns
        ReturnBasedPAAnalytic portfolioWeight = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getPortfolioCurrencyWeight(assetSymbol, "PF_Mult_port"));
        // Weight columns are reduced by AverageValueReducer instead of the cumulative reducer,
        // because weights are levels rather than returns.
        columns.add(new TSReturnsPAColumn("portfolioWeight", getReferenceScaledAnalytic(portfolioWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        // The benchmark weight still takes the portfolio id and is scaled by the portfolio's
        // reference size, so it is on the same scale as the portfolio weight.
        ReturnBasedPAAnalytic benchmarkWeight = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getBenchmarkCurrencyWeight("PF_Mult_port", assetSymbol, "PF_Mult_bench"));
        columns.add(new TSReturnsPAColumn("benchmarkWeight", getReferenceScaledAnalytic(benchmarkWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        //Active currency weight
        columns.add(new TSReturnsPAColumn("activeWeight", getReferenceScaledAnalytic(new ReturnsPADoubleOperator(portfolioWeight, benchmarkWeight,ArithmeticOperator.SUBTRACT),portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        //Cash weights
                
        ReturnBasedPAAnalytic portfolioCashWeight = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getPortfolioCashWeight(assetSymbol,  "PF_Mult_port"));
        columns.add(new TSReturnsPAColumn("portfolioCashWeight", getReferenceScaledAnalytic(portfolioCashWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        ReturnBasedPAAnalytic benchmarkCashWeight = new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getBenchmarkCashWeight("PF_Mult_port", assetSymbol,  "PF_Mult_bench"));
        columns.add(new TSReturnsPAColumn("benchmarkCashWeight", getReferenceScaledAnalytic(benchmarkCashWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        // The unscaled portfolio and benchmark cash weights are subtracted first, and the
        // difference is scaled once. Scaling each side before subtracting would scale the result
        // twice.
        columns.add(new TSReturnsPAColumn("activeCashWeight", getReferenceScaledAnalytic(new ReturnsPADoubleOperator(portfolioCashWeight, benchmarkCashWeight,ArithmeticOperator.SUBTRACT), portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        //Stock weights
                
        ReturnBasedPAAnalytic portfolioStockWeight = new ReturnsPADoubleOperator(portfolioWeight, portfolioCashWeight, ArithmeticOperator.SUBTRACT);
        // Stock weight is total currency weight minus cash weight; for example 0.6 - 0.1 = 0.5.
        // Both inputs are unscaled, and the result is scaled only when it becomes a column.
        columns.add(new TSReturnsPAColumn("portfolioStockWeight", getReferenceScaledAnalytic(portfolioStockWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        ReturnBasedPAAnalytic benchmarkStockWeight = new ReturnsPADoubleOperator(benchmarkWeight, benchmarkCashWeight, ArithmeticOperator.SUBTRACT);
        columns.add(new TSReturnsPAColumn("benchmarkStockWeight", getReferenceScaledAnalytic(benchmarkStockWeight, portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        columns.add(new TSReturnsPAColumn("activeStockWeight", getReferenceScaledAnalytic(new ReturnsPADoubleOperator(portfolioStockWeight, benchmarkStockWeight,ArithmeticOperator.SUBTRACT), portfolioID), null, new TSRiskFactorTablePeriodReducer(new AverageValueReducer(0.0)), null));
        
        
        
        //Portfolio local currency return contribution
        ReturnBasedPAAnalytic pfLocalCurrencyExcessReturn = getReferenceScaledAnalytic(new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getPortfolioLocalExcessReturnContribution(assetSymbol, "PF_Mult_port")), "PF_Mult_port");
        // Unlike the weights, the local excess contributions are reference-scaled before they are
        // combined. The scaled forms are what feed the active difference, the cross products and
        // the base totals below.
        ReturnBasedPAAnalytic bhLocalCurrencyExcessReturn = getReferenceScaledAnalytic(new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getBenchmarkLocalExcessReturnContribution("PF_Mult_port",assetSymbol, "PF_Mult_bench")),"PF_Mult_port");
        ReturnBasedPAAnalytic acLocalCurrencyExcessReturn = new ReturnsPADoubleOperator(pfLocalCurrencyExcessReturn,bhLocalCurrencyExcessReturn, ArithmeticOperator.SUBTRACT);
        
        columns.add(createLinkedAttributionColumn("Portfolio Local Currency excess Return", PortfolioType.MANAGED, pfLocalCurrencyExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Benchmark Local Currency excess Return", PortfolioType.BENCHMARK, bhLocalCurrencyExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Active Local Currency excess Return", PortfolioType.ACTIVE, acLocalCurrencyExcessReturn, folioReturn, benchmarkReturn, returnScaling));

        //Currency contribution
        ReturnBasedPAAnalytic pfCurrencyExcessReturn = getReferenceScaledAnalytic(new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getPortfolioCurrencyExcessReturnContribution(assetSymbol, "PF_Mult_port")),"PF_Mult_port");
        ReturnBasedPAAnalytic bhCurrencyExcessReturn = getReferenceScaledAnalytic(new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getBenchmarkCurrencyExcessReturnContribution("PF_Mult_port",assetSymbol, "PF_Mult_bench")),"PF_Mult_port");
        // The active currency effect comes from its own utility rather than from subtracting the
        // benchmark effect from the portfolio effect, as the local and cross-product actives do.
        ReturnBasedPAAnalytic acCurrencyEffect = getReferenceScaledAnalytic(new ReturnsPACurrencyDoubleWrapper(CurrencyAnalyticsUtils.getActiveCurrencyEffect(assetSymbol,"PF_Mult_port", "PF_Mult_bench")),"PF_Mult_port"); 

        columns.add(createLinkedAttributionColumn("Portfolio Currency effect", PortfolioType.MANAGED, pfCurrencyExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Benchmark currency effect", PortfolioType.BENCHMARK, bhCurrencyExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Active Currency effect", PortfolioType.ACTIVE, acCurrencyEffect, folioReturn, benchmarkReturn, returnScaling));

        //XProduct
        ReturnBasedPAAnalytic pfXProduct = new ReturnsPADoubleOperator(pfLocalCurrencyExcessReturn, exchRateReturn, ArithmeticOperator.MULTIPLY);
        // The cross product multiplies the scaled local excess contribution by the exchange rate
        // return, which is not reference-scaled.
        ReturnBasedPAAnalytic bhXProduct = new ReturnsPADoubleOperator(bhLocalCurrencyExcessReturn, exchRateReturn, ArithmeticOperator.MULTIPLY);
        ReturnBasedPAAnalytic acXProduct = new ReturnsPADoubleOperator(pfXProduct,bhXProduct, ArithmeticOperator.SUBTRACT);
        columns.add(createLinkedAttributionColumn("Portfolio XProduct", PortfolioType.MANAGED,pfXProduct, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Benchmark XProduct", PortfolioType.BENCHMARK,bhXProduct, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Active XProduct", PortfolioType.ACTIVE,acXProduct, folioReturn, benchmarkReturn, returnScaling));

        //Total Base currency excess returns that add up to the  total active return.
        ReturnBasedPAAnalytic pfBaseExcessReturn = new ReturnsPADoubleOperator(new ReturnsPADoubleOperator(pfLocalCurrencyExcessReturn, pfCurrencyExcessReturn, ArithmeticOperator.ADD),pfXProduct, ArithmeticOperator.ADD);
        // Base excess is local plus currency plus cross product. For example, 0.02 + 0.01 + 0.0002
        // = 0.0302.
        ReturnBasedPAAnalytic bhBaseExcessReturn = new ReturnsPADoubleOperator(new ReturnsPADoubleOperator(bhLocalCurrencyExcessReturn, bhCurrencyExcessReturn, ArithmeticOperator.ADD),bhXProduct, ArithmeticOperator.ADD);
        // The active base excess is the portfolio total minus the benchmark total.
        ReturnBasedPAAnalytic acBaseExcessReturn = new ReturnsPADoubleOperator(pfBaseExcessReturn, bhBaseExcessReturn, ArithmeticOperator.SUBTRACT);

        columns.add(createLinkedAttributionColumn("Portfolio baseCurrency ExcessReturn", PortfolioType.MANAGED, pfBaseExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Benchmark baseCurrency Excess Return",PortfolioType.BENCHMARK, bhBaseExcessReturn, folioReturn, benchmarkReturn, returnScaling));
        columns.add(createLinkedAttributionColumn("Active baseCurrency Excess Return", PortfolioType.ACTIVE, acBaseExcessReturn, folioReturn, benchmarkReturn, returnScaling));

        
        PATableConfiguration config = createReturnsPATableConfig(columns);
        
        ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
        
        tsp.setTradingDayElementId("PF_Mult_port");
        // Together with the id above, this makes the portfolio's trading days define the dates
        // that are evaluated.
        tsp.setTradingDayElementType(TradingDayElementType.PORTFOLIO);
        
        tsp.setStartDate(new LocalDate("2012-09-03"));
        tsp.setEndDate(new LocalDate("2012-09-05"));
        
        // Evaluation failures are gathered in the table instead of being thrown; the loop after
        // printing reports them.
        TSReturnsPACurrencyTable table = TableFactory.createTSCurrencyAttributionTable(config, context, tsp, true);

        printCurrencyTable(table);

        for(RuntimeException exc : table.getExceptions())
        {
            System.out.println(exc);
            if(exc instanceof TimeSeriesEvaluationException)
            {
                // For column evaluation failures, the failing column's analytic is printed so the
                // broken definition can be found among the columns built above.
                System.out.println(((TimeSeriesEvaluationException)exc).getEvalEx().getColumn().getAnalytic());
            }
        }
    }
      
    /**
     * Every caller passes the portfolio id, including for benchmark analytics, so all scaled
     * columns share the portfolio's reference size as their divisor.
     */
    private static ReturnBasedPAAnalytic getReferenceScaledAnalytic(ReturnBasedPAAnalytic a, String pfId)
    {
        SummaryDoubleAnalytic refSize = AnalyticsUtils.getPortfolioReferenceSize(pfId);
        return new ReturnsPAScaleAnalytic(a, refSize);
    }
    
    public static PATableConfiguration createReturnsPATableConfig(List<TSReturnsPAColumn> columns)
    {
        ClassificationAnalytic clsf = new ClassificationLookup("WW21TeltavoMH.Industry Classification");

        String sectorLevel = "Sectors";
        // Rows are grouped by the "Sectors" level of the looked-up classification rather than by
        // the full classification.
        ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
        PATableConfiguration paConfig = new PATableConfiguration(sectors, true, columns);

        return paConfig;
    }
    
    private static TSReturnsPAColumn createLinkedAttributionColumn(String colName, PortfolioType pfType, ReturnBasedPAAnalytic analytic, SummaryDoubleAnalytic folioReturn, SummaryDoubleAnalytic benchmarkReturn, ReturnScalingType returnScaling)
    {
        // The linker takes both return analytics, and pfType selects managed, benchmark or active.
        // The same linker is passed to the reducer and to the column.
        CarinoLinker linker = new CarinoLinker(folioReturn, benchmarkReturn, pfType);
        return new TSReturnsPAColumn(colName, analytic, null, new CarinoLinkerReducer(linker, returnScaling),
                linker);
    }
    
    private static void printCurrencyTable(TSReturnsPACurrencyTable table)
    {
        // "Period" is printed ahead of the header so the header lines up with each row's leading
        // period-and-currency label.
        System.out.print("Period");
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        
        for(final Iterator<TimeSeriesRowKey<Currency>> it = table.getRowKeys().iterator(); it.hasNext();)
        {
            TimeSeriesRowKey<Currency> rowKey = it.next();
            Table.Row<TimeSeriesRowKey<Currency>> row = table.getRow(rowKey);
            
            int cols = row.getColumnCount();
            
            // Each row label is start-end:currencyID, taken from the row key's period and its
            // currency.
            System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString()+ "-" +rowKey.getKeyPeriod().getEndOfPeriod().toString() +":"+ rowKey.getKeyObject().getID());
            
            for(int i = 0; i < cols; i++)
            {
                // Values are separated by "|" in column order; a null value prints as "null".
                System.out.print("|"+row.getValue(i));
            }
            System.out.println();
        }
    }
    
    
    public static IDataController getDataController()
    {
        // The configuration is built in memory and no properties file is read.
        Configuration config = new PropertiesConfiguration();

        config.addProperty("dbUrl", "jdbc:postgresql://db.example:5432/axiomadb_pa_integration_test_trunk");
        config.addProperty("dbDriver", "org.postgresql.Driver");
        config.addProperty("dbUser", "example_user");
        config.addProperty("dbPass", "changeme");

        
        try
        {
            DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration(config);

            // The password goes to the factory only after DigestUtil.scrambleString is applied to
            // it.
            IDataController dc = DirectDataControllerFactory.getInstance(dsp, "example_user", new DigestUtil().scrambleString("changeme"));

            return dc;    
        }
        catch (ValidationException ex)
        {
            ex.printStackTrace();
            // The stack trace is printed and the exception is rethrown unchecked with the cause
            // kept, so main does not need to declare ValidationException.
            throw new IllegalStateException("Could not create the data controller", ex);
        }
    }
    
  
}
