/*
 * Loads data from one CSV file into a data controller and builds a monthly summary table of one
 * portfolio's total value and of its total, specific and factor risk as a share of its reference
 * value. main sets up the loader, the context and four columns, each risk column taking the square
 * root of a factor-model variance and dividing it by the reference value, then hands the
 * configuration and the monthly parameters to TableFactory. printSummaryTable prints the header
 * and then every row in period start order.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSSummaryAnalyticColumn;
import com.teltavo.ati.table.timeseries.TSSummaryTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.TimeSeriesSummaryTable;
import com.teltavo.datacontroller.SingleFileDataLoader;
import com.teltavo.datacontroller.SingleFlatFileImportParameters;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * This program create a {@link TimeSeriesSummaryTable}.<br />
 * The analytics are :<br />
 * <ul>
 * <li>total value</li>
 * <li>total risk %</li>
 * <li>specific risk %</li>
 * <li>factor risk %</li>
 * </ul>
 */
public final class TimeSeriesSummaryTableExample
{
    private TimeSeriesSummaryTableExample()
    {
        // prevent instantiation
    }

    public static void main(String[] args) throws IOException, TimeSeriesException
    {
        // create a single file import parameters
        // it points to a directory and a file
        SingleFlatFileImportParameters ffip = new SingleFlatFileImportParameters();
        // The loader gets base currency, directory, file name and risk model id; the same model id
        // is used for the lookup and as the trading day element below.
        ffip.setBaseCurrency("USD");
        ffip.setBasepath("src/test/resources/");
        ffip.setSingleFileName("data.csv");
        ffip.setRiskModelId("AXUS");
        // create a dataloader using the data.csv file
        SingleFileDataLoader loader = new SingleFileDataLoader(ffip);
        // get the IDataController
        IDataController controller = loader.getDataController();

        // create a TimeSeries context
        // this context can be used multiple time
        TimeSeriesContext context = new TimeSeriesContext(controller, "USD", "market.Price", "Exchange Rate", "market.Description",
                AssetReturnStrategy.GROSS_RETURN);

        // this example populates the configuration programmatically
        List<TSSummaryAnalyticColumn<?>> columns = Lists.newArrayList();

        // The holdings id is the same one given to PortfolioLookup for the reference value, so
        // each risk is a share of this portfolio's own value.
        PortfolioHoldings pf = new PortfolioHoldings("market.ShareFolio");
        
        // Total value is shown as it is, with no division by the reference value.
        SummaryDoubleAnalytic pf3value = new TotalValueAnalytic(pf);
        TSSummaryAnalyticColumn<Double> pf3valueCol = new TSSummaryAnalyticColumn<Double>("total value", pf3value);
        columns.add(pf3valueCol);

        FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup("AXUS");

        SummaryDoubleAnalytic pf3ref = new PortfolioReferenceValue(new PortfolioLookup("market.ShareFolio"));

        SummaryDoubleAnalytic pfTotalVariance = new TotalVarianceAnalytic(frmAnalytic, pf);
        // Raising the variance to 0.5 gives the standard deviation, which is then divided by the
        // reference value, e.g. a variance of 2,500,000,000 gives 50,000, and over 1,000,000 that
        // is 0.05.
        SummaryDoubleAnalytic pfTotalRisk = new ScalarOperator(new ScalarOperator(pfTotalVariance, new DoubleWrapper(.5),
                ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
        TSSummaryAnalyticColumn<Double> pf3TotalRiskCol = new TSSummaryAnalyticColumn<Double>("total risk %", pfTotalRisk);
        columns.add(pf3TotalRiskCol);

        SummaryDoubleAnalytic pfSpecificVariance = new SpecificVarianceAnalytic(frmAnalytic, pf);
        // Specific risk follows the same square-root-then-divide steps on the specific variance.
        SummaryDoubleAnalytic pfSpecificRisk = new ScalarOperator(new ScalarOperator(pfSpecificVariance, new DoubleWrapper(.5),
                ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
        TSSummaryAnalyticColumn<Double> pf3SpecificRiskCol = new TSSummaryAnalyticColumn<Double>("specific risk %",
                pfSpecificRisk);
        columns.add(pf3SpecificRiskCol);

        SummaryDoubleAnalytic pfFactorVariance = new FactorVarianceAnalytic(frmAnalytic, pf);
        // Factor risk does the same on the factor variance.
        SummaryDoubleAnalytic pfFactorRisk = new ScalarOperator(new ScalarOperator(pfFactorVariance, new DoubleWrapper(.5),
                ArithmeticOperator.POWER), pf3ref, ArithmeticOperator.DIVIDE);
        TSSummaryAnalyticColumn<Double> pf3FactorRiskCol = new TSSummaryAnalyticColumn<Double>("factor risk %", pfFactorRisk);
        columns.add(pf3FactorRiskCol);

        TSSummaryTableConfiguration config = new TSSummaryTableConfiguration(columns);

        // create a time series parameters for the report
        // use the frequency MONTHLY
        // the tradingDayElementId will be used as the factor risk model lookup id
        ReportTsParameters tsp = new ReportTsParameters(Frequency.MONTHLY);
        // Monthly periods between the start and end dates; trading days come from the risk model
        // named by the id.
        tsp.setStartDate(new LocalDate("2004-10-31"));
        tsp.setEndDate(new LocalDate("2004-12-31"));
        tsp.setTradingDayElementId("AXUS");
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);

        TimeSeriesSummaryTable table = TableFactory.createTimeSeriesSummaryTable(config, context, tsp, true);
        printSummaryTable(table);
    }

    /**
     * Prints a Period heading, then the header row, then one line per row.
     */
    public static void printSummaryTable(TimeSeriesSummaryTable table)
    {
        System.out.print("Period");
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        // Row keys are copied into a list so they can be sorted with PERIOD_START_DATE_COMPARATOR,
        // which prints the periods in start order.
        List<TimeSeriesRowKey<Object>> keys = Lists.newArrayList(table.getRowKeys());
        Collections.sort(keys, TimeSeriesSummaryTable.PERIOD_START_DATE_COMPARATOR);
        for (TimeSeriesRowKey<Object> key: keys) {
        	Table.Row<TimeSeriesRowKey<Object>> row = table.getRow(key);
            int cols = row.getColumnCount();
            // Each line is labelled with the previous trading day of the row's period, followed by
            // the values, each after a bar.
            System.out.print(key.getKeyPeriod().getPreviousTradingDay().toString());
            for (int i = 0; i < cols; i++) {
                System.out.print("|" + row.getValue(i));
            }
            // Ends the row's line so the next period starts on its own line.
            System.out.println();
        }
    }
}
