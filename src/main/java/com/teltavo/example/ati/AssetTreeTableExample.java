package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationFromScheme;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.classification.SelectClassificationSchemeNode;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.AssetTreeTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.List;

/**
 * Example showing how to run and output an asset tree table. The table is evaluated by classification scheme and then asset.
 */
public final class AssetTreeTableExample {

    private AssetTreeTableExample() {
        // empty
    }

    public static void main(String[] args) {

        // Obtain a data controller, context, universe, columns and build an asset table
        IDataController controller = SampleDataController.getInstance();

        AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc",
                AssetReturnStrategy.GROSS_RETURN, 0);
        AssetAnalytic<?> universe = ExampleUtil.defineAssetUniverse();
        List<AssetAnalyticColumn<?>> columns = ExampleUtil.defineAssetColumns();

        // build a tree table. Classification scheme must be specified
        AssetTableConfiguration config = new AssetTableConfiguration(universe, columns, "TestModelClassification");
        // The flat rows below come from the same tree table before its node-by-node output.
        AssetTreeTable table = TableFactory.createAssetTreeTable(config, context);

        // Print out data to the console
        System.out.print("ID|Desc");
        ExampleUtil.printSummaryRow(table.getHeaderRow());

        for (Asset a : table.getRowKeys())
            ExampleUtil.printAssetRow(table.getRow(a));

        System.out.println();
        // optionally print out the asset by asset tree table
        System.out.println("Treetable ? " + table.isTreeTable());
        System.out.println();

        // Node traversal is only attempted when the table reports itself as a tree table.
        if (table.isTreeTable()) {
            // print the tree table node by node, starting from the root of the classification scheme
            ClassificationNode rootNode = table.getClassification().getClassificationScheme().getRoot();
            ClassificationUtils.traverseDepthFirst(rootNode, new NodePrinter(table), false, 0);
            System.out.println();
        }

        ////////////////////////////////////////////////////////////////
        // Additional examples: asset tree tables by classification

        // combine a classification level with the market cap bucket classification
        System.out.println();
        // Each following table reuses the same universe and columns; only the classification
        // changes.
        ClassificationAnalytic clsf = new SelectClassificationLevel("TestModelClassification", "factors");
        clsf = new CombineClassifications(clsf, new ClassificationLookup("MarketCapBuckets"));
        config = new AssetTableConfiguration(universe, columns, clsf);
        table = TableFactory.createAssetTreeTable(config, context);
        printTable(table);

        // traverse all nodes in the GlobalRiskModel.Common Factors
        clsf = new ClassificationFromScheme("GlobalRiskModel.Common Factors");
        config = new AssetTableConfiguration(universe, columns, clsf);
        table = TableFactory.createAssetTreeTable(config, context);
        printTable(table);

        // traverse just the subnodes of node "Style" in GlobalRiskModel.Common Factors
        clsf = new ClassificationFromScheme(new SelectClassificationSchemeNode("GlobalRiskModel.Common Factors", "Style"));
        config = new AssetTableConfiguration(universe, columns, clsf);
        table = TableFactory.createAssetTreeTable(config, context);
        printTable(table);
    }

    /**
     * Prints the tree of one table, then every exception collected while evaluating it.
     */
    private static void printTable(AssetTreeTable table) {
        ClassificationNode rootNode = table.getClassification().getClassificationScheme().getRoot();
        ClassificationUtils.traverseDepthFirst(rootNode, new NodeRowPrinter(table), false, 0);

        // Print the exceptions collected while evaluating the table
        for (RuntimeException e : table.getExceptions()) {
            // Assumes every collected exception is an EvaluationException; any other
            // RuntimeException would fail this cast.
            EvaluationException ee = (EvaluationException) e;
            System.out.println("Exception: " + ee.getMessage()
                    + (ee.getColumn() == null ? "" : (new StringBuilder(" [column '")).append(ee.getColumn().getName()).append("']").toString()));
            // A missing exchange rate carries the underlying conversion exception, which is
            // printed on its own indented line.
            if (ee instanceof MissingExchangeRateEvaluationException) {
                MissingExchangeRateEvaluationException xee = (MissingExchangeRateEvaluationException) ee;
                System.out.println("   " + xee.getCurrencyConversionException().getMessage());
            }
        }
    }
}
