/*
 * Lists every catalog item with its name, description, return type and parameters. It then builds
 * an asset table with an empty column list over three named assets and prints the table's header
 * and rows.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.catalog.Catalog;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Example showing the list of the catalog contents.
 *
 */
public final class CatalogExample {

    final static String DELIM = "|";
    /**
     * A single tab; parameter lines use it twice so they nest under the item's "parameters:"
     * heading.
     */
    final static String INDENT = "\t";

    private CatalogExample() {
        // empty
    }

    public static void main(String[] args) {

        // Output analytics catalog information:
        Catalog catalog = Catalog.createTeltavoCatalog();
        for (CatalogItem item : catalog.getItems()) {
            System.out.println("Analytic " + item.getName() + ":");
            System.out.println(INDENT + item.getDescription());
            System.out.println(INDENT + "returns: " + item.getReturnType());

            ImmutableList<ParameterDefinition> parameters = item.getParameters();
            // Items without parameters get an explicit "no parameters" line instead of an empty
            // "parameters:" heading.
            if (parameters.isEmpty()) {
                System.out.println(INDENT + "no parameters");
            } else {
                System.out.println(INDENT + "parameters:");
                for (ParameterDefinition param : parameters) {
                    System.out.println(INDENT + INDENT + param.getName() + " - " + param.getType());
                }
            }
            System.out.println();
        }

        // We will create an empty sequence of columns over a small asset universe
        IDataController controller = SampleDataController.getInstance();

        AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc",
                AssetReturnStrategy.GROSS_RETURN, 0);
        // The symbols A1, A2 and A4 form the named universe passed to the table configuration.
        Set<String> assets = new HashSet<String>();
        assets.add("A1");
        assets.add("A2");
        assets.add("A4");
        AssetAnalytic<Double> universe = new NamedAssetUniverse(assets);
        // Left empty, matching the plan above to build the table with zero analytic columns.
        List<AssetAnalyticColumn<?>> columns = Lists.newArrayList();
        AssetTableConfiguration config = new AssetTableConfiguration(universe, columns);
        AssetTable table = TableFactory.createAssetTable(config, context);

        // Print out data to the console
        System.out.print("AID|Desc");
        // Same header-then-rows printing as the other table examples, here over a configuration
        // that has no columns.
        ExampleUtil.printSummaryRow(table.getHeaderRow());

        for (Asset a : table.getRowKeys())
            ExampleUtil.printAssetRow(table.getRow(a));
    }
}
