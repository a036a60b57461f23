package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.aggregator.Aggregator;
import com.teltavo.ati.aggregator.LinearAggregator;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueGreaterThanSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueLessThanSelectionAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.Map;

/**
 * Prints the holdings, net value and weighted net value of one long-short portfolio. It then
 * prints counts of all, short and long names per market-cap bucket. Every evaluation shares
 * EVALUATION_CONTEXT.
 */
public final class ClassificationAssetCountExample {
    // ID of a long-short portfolio (short positions are represented as negative holdings)
    private final static String PORTFOLIO_ID = "longShortHoldings";

    // Data controller supplying the sample data
    private final static IDataController DATA = SampleDataController.getInstance();

    // The evaluation context describes various parameters used when evaluating the analytics
    private final static EvaluationContext EVALUATION_CONTEXT =
        new EvaluationContext(new AnalyticsContext(
                DATA,
                SampleDataController.DATE,
                "USD",
                "price",
                "exchangeRates",
                "desc",
                AssetReturnStrategy.GROSS_RETURN,
                0));

    // Private constructor, we don't want a user to instantiate us
    private ClassificationAssetCountExample() {

    }

    public static void main(final String[] args) {
        // Setting up a reference to the portfolio asset holdings
        AssetDoubleAnalytic portfolioLS = new PortfolioHoldings(PORTFOLIO_ID);

        // Holdings in USD
        System.out.println("\n  Portfolio[" + PORTFOLIO_ID + "] Holdings($):");
        // The returned total is discarded here; only the per-asset lines matter.
        printAnalyticResult(portfolioLS);

        // Net Value
        System.out.println("\n  Summary Values:");
        SummaryDoubleAnalytic netValue = new TotalValueAnalytic(portfolioLS);
        System.out.println("    Net Value($): " + netValue.evaluate(EVALUATION_CONTEXT, null));

        // Weighted Net Value, using the holdings both as values and as weights
        SummaryDoubleAnalytic weightedNetValue = new WeightedTotalValueAnalytic(portfolioLS, portfolioLS);
        System.out.println("    Weighted Net Value: " + weightedNetValue.evaluate(EVALUATION_CONTEXT, null));

        // Grouping portfolio assets by market cap.
        Classification marketCapClassification = DATA.getClassification("MarketCapBuckets", SampleDataController.DATE);

        // Divide each holding by itself so that every held asset maps to 1.0.
        // Summing this map gives the number of assets of each type.
        AssetDoubleAnalytic scaledAssetValues = new AssetArithmeticOperationAnalytic(portfolioLS, portfolioLS, ArithmeticOperator.DIVIDE);

        // Run a Classification aggregator to compute total number of names.
        System.out.println("\n  Market Cap Total Name Count: ");
        // Each held asset maps to 1.0 whatever its sign, so longs and shorts both add +1. For
        // example, holdings of 300 and -500 give a count of 2, not the net amount.
        printClassificationResults(scaledAssetValues, marketCapClassification);

        // Picking up just the short holdings now and mapping them to 1.0.
        AssetValueLessThanSelectionAnalytic shortHoldings = new AssetValueLessThanSelectionAnalytic(portfolioLS, new DoubleWrapper(0.0));
        // The short selection is both numerator and denominator, so each short holding divides by
        // itself. For example, -500 / -500 = 1.0, so a short name counts as +1 rather than as a
        // negative amount.
        scaledAssetValues = new AssetArithmeticOperationAnalytic(shortHoldings, shortHoldings, ArithmeticOperator.DIVIDE);

        // Run a Classification aggregator to compute total number of short names.
        System.out.println("\n  Market Cap Short Name Count: ");
        printClassificationResults(scaledAssetValues, marketCapClassification);

        // Picking up just the long holdings now and mapping them to 1.0.
        AssetValueGreaterThanSelectionAnalytic longHoldings = new AssetValueGreaterThanSelectionAnalytic(portfolioLS, new DoubleWrapper(0.0));
        // The comparison is strictly greater than 0.0, and the short one strictly less, so a zero
        // holding lands in neither the long count nor the short count.
        scaledAssetValues = new AssetArithmeticOperationAnalytic(longHoldings, longHoldings, ArithmeticOperator.DIVIDE);

        // Run a Classification aggregator to compute total number of long names.
        System.out.println("\n  Market Cap Long Name Count: ");
        printClassificationResults(scaledAssetValues, marketCapClassification);
    }

    /**
     * Evaluates the analytic over the whole asset set of DATA, prints one line per asset and
     * returns the sum of the printed values. An empty map returns 0, and a null value throws on
     * unboxing.
     */
    private static double printAnalyticResult(AssetDoubleAnalytic analytic) {
        double total = 0;
        Map<Asset, Double> values = EVALUATION_CONTEXT.evaluate(analytic, DATA.getAssetSet());

        for (Map.Entry<Asset, Double> entry : values.entrySet()) {
            // Summing the values so the total can be returned.
            total += entry.getValue();
            System.out.println("    " + entry.getKey().getSymbol() + " = " + entry.getValue());
        }

        return total;
    }

    /**
     * Sums per-asset values up the classification tree, then prints each level-1 node and the
     * root. Bucket totals need not add up to the root total if some assets sit outside level 1.
     */
    private static void printClassificationResults(AssetDoubleAnalytic analytic, Classification classification) {
        // No asset set is passed for the evaluation here
        Map<Asset, Double> assetValues = EVALUATION_CONTEXT.evaluate(analytic, null);

        // We will just use a simple sum for our aggregation.  The asset count by market cap size is a sum of the
        // individual asset values of each size bucket.
        Aggregator<Double> agg = new LinearAggregator();

        // Aggregate our values up the classification tree.
        Map<ClassificationNode, Double> aggValues = agg.aggregate(EVALUATION_CONTEXT, assetValues, classification);

        // Print out the results by iterating over all the nodes at level 1 of the Market Cap classification
        for (ClassificationNode node : ClassificationUtils.getAllNodesAtLevel(classification.getClassificationScheme().getLevelName(1), classification)) {
            // Map.get returns null for a node the aggregator did not fill, and string
            // concatenation then prints "null".
            System.out.println("    " + node.getName() + " Asset Count = " + aggValues.get(node));
        }

        // Print out the total asset count, which is just the root node before splitting out by market cap size.
        System.out.println("    Total Asset Count = " + aggValues.get(classification.getClassificationScheme().getRoot()));
    }
}
