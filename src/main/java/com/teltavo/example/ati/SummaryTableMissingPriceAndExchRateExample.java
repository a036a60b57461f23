/*
 * Builds a summary table of the total values of portfolios pf7 and pf8 under the messedUpPrices
 * price attribute, prints its header and row, then goes through the exceptions recorded on the
 * table. Each exception is cast to EvaluationException and its message is printed, with the column
 * name when one is attached. For a missing exchange rate, the message of the underlying currency
 * conversion exception is printed as well.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.SummaryAnalyticColumn;
import com.teltavo.ati.table.SummaryTable;
import com.teltavo.ati.table.SummaryTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

public final class SummaryTableMissingPriceAndExchRateExample {

    private SummaryTableMissingPriceAndExchRateExample() {
    }

    /**
     * Entry point for example
     */
    public static void main(String[] args) {

        IDataController data = SampleDataController.getInstance();

        // Uses the messedUpPrices price attribute so that evaluation reports exceptions
        AnalyticsContext ctx = new AnalyticsContext(data, SampleDataController.DATE, "USD", "messedUpPrices", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);

        // Columns for table
        List<SummaryAnalyticColumn> columns = Lists.newArrayList();

        // Each portfolio gets its own holdings and total value column, so problems can be tied to
        // a column.
        PortfolioHoldings pfh7 = new PortfolioHoldings("pf7");

        // Total value column
        SummaryDoubleAnalytic pf7value = new TotalValueAnalytic(pfh7);
        SummaryAnalyticColumn pf7valueCol = new SummaryAnalyticColumn("pf7 value", pf7value);
        columns.add(pf7valueCol);

        PortfolioHoldings pfh8 = new PortfolioHoldings("pf8");

        // Total value column
        SummaryDoubleAnalytic pf8value = new TotalValueAnalytic(pfh8);
        SummaryAnalyticColumn pf8valueCol = new SummaryAnalyticColumn("pf8 value", pf8value);
        columns.add(pf8valueCol);

        SummaryTableConfiguration config = new SummaryTableConfiguration(columns);
        // The table is still created, and the failures are read later from getExceptions.
        SummaryTable table = TableFactory.createSummaryTable(config, ctx);

        // Print table
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        // The row is printed before the exceptions, so columns that failed show whatever value the
        // table holds for them.
        ExampleUtil.printSummaryRow(table.getRow());

        // Print exceptions on table
        for (RuntimeException e : table.getExceptions()) {
            // The cast expects every recorded exception to be an EvaluationException, and any
            // other type would throw ClassCastException here.
            EvaluationException ee = (EvaluationException) e;
            // If the exception has no column, no column suffix is added to the line.
            System.out.println("Exception: " + ee.getMessage() + (ee.getColumn() == null ? "" : " [column '" + ee.getColumn().getName() + "']"));

            // Only the missing exchange rate subtype has a conversion exception, whose message is
            // printed indented beneath.
            if (ee instanceof MissingExchangeRateEvaluationException) {
                MissingExchangeRateEvaluationException xee = (MissingExchangeRateEvaluationException) ee;
                System.out.println("   " + xee.getCurrencyConversionException().getMessage());
            }

        }
    }
}
