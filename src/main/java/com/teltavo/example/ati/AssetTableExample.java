/*
 * Builds a flat asset table from the shared sample data and prints it to the console. The context
 * uses the "messedUpPrices" price set, and ExampleUtil supplies the universe and the columns; the
 * program then prints one header line and one line per row key.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.List;

/**
 * Example showing how to run and output a simple flat asset table.
 *
 */
public final class AssetTableExample {

    private AssetTableExample() {
        // empty
    }

    public static void main(String[] args) {

        // Obtain a data controller, context, universe, columns and build an asset table
        IDataController controller = SampleDataController.getInstance();

        // Differs from the contexts in the other examples only in the price set name, passed as
        // the fourth argument.
        AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "messedUpPrices", "exchangeRates", "desc",
                AssetReturnStrategy.GROSS_RETURN, 0);
        AssetAnalytic<?> universe = ExampleUtil.defineAssetUniverse();
        List<AssetAnalyticColumn<?>> columns = ExampleUtil.defineAssetColumns();

        // Prints each column's analytic through toString before the table is built, so the column
        // definitions appear ahead of any evaluated data.
        for (AssetAnalyticColumn<?> col : columns) {
            System.out.println(col.getAnalytic().toString());
        }

        AssetTableConfiguration config = new AssetTableConfiguration(universe, columns);
        AssetTable table = TableFactory.createAssetTable(config, context);

        // Print out data to the console
        System.out.print("AID|Desc");
        // "AID|Desc" was written with print and no newline, so the header row output continues on
        // that same line.
        ExampleUtil.printSummaryRow(table.getHeaderRow());

        for (Asset a : table.getRowKeys())
            ExampleUtil.printAssetRow(table.getRow(a));

    }
}
