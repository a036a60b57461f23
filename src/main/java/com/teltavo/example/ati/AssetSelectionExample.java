package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetRetentionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueEqualSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueGreaterThanSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueLessThanSelectionAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 *
 * Example usage of filtering or selecting assets based on values of an asset double analytic. Example usage of the different selection
 * analytics.
 *
 */
public final class AssetSelectionExample {

    /**
     * Static fields initialise in textual order, so DATA must stay above EVALUATION_CONTEXT and
     * ASSETS, which both read it.
     */
    private static final IDataController DATA = SampleDataController.getInstance();

    private static final EvaluationContext EVALUATION_CONTEXT = new EvaluationContext(
            new AnalyticsContext(DATA, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0));

    /**
     * Every asset of the data controller is evaluated; the filters decide which of them appear in
     * the output.
     */
    private static final Set<Asset> ASSETS = DATA.getAssetSet();

    private AssetSelectionExample() {
        // empty
    }

    public static void main(String[] args) {

        AssetDoubleAnalytic portfolio = new PortfolioHoldings("ResolvedCompositeAccount");

        // Asset inclusion filter example. Only assets A1 and A5 are retained
        System.out.println("\n Filtered Assets with Symbol = A1 & Symbol = A5:");
        System.out.println(" -----------------------------------------------");
        // Retention keeps only assets whose names are in this set; all others drop out of the
        // result.
        Collection<String> assetsToKeep = Sets.newHashSet("A1", "A5");
        AssetDoubleAnalytic filterIn = new AssetRetentionAnalytic(portfolio, new NamedAssetUniverse(assetsToKeep));
        printHoldings(filterIn);

        // Select based on analytic values. Only assets with holdings equal to 320 are selected
        System.out.println("\n\n Filtered Assets with value = exactly 320: ");
        System.out.println(" -----------------------------------------");
        double selectionValue = 320d;
        // Only holdings equal to 320 are selected, as the printed heading says.
        filterIn = new AssetValueEqualSelectionAnalytic(portfolio, new DoubleWrapper(selectionValue));
        printHoldings(filterIn);

        // Select based on analytic values. Only assets with holdings greater than 200 are selected
        System.out.println("\n\n Filtered Assets with value > 200:");
        System.out.println(" ----------------------------------");
        selectionValue = 200d;
        filterIn = new AssetValueGreaterThanSelectionAnalytic(portfolio, new DoubleWrapper(selectionValue));
        printHoldings(filterIn);

        // Select based on analytic values. Only assets with holdings less than 500 are selected
        System.out.println("\n\n Filtered Assets with value < 500:");
        System.out.println(" ---------------------------------");
        selectionValue = 500d;
        filterIn = new AssetValueLessThanSelectionAnalytic(portfolio, new DoubleWrapper(selectionValue));
        printHoldings(filterIn);
    }

    /**
     * Prints only the entries present in the result map, in the map's iteration order, so
     * filtered-out assets print nothing.
     */
    private static void printHoldings(AssetDoubleAnalytic filter) {
        Map<Asset, Double> results = EVALUATION_CONTEXT.evaluate(filter, ASSETS);

        for (Map.Entry<Asset, Double> entry : results.entrySet()) {
            System.out.println("   Asset[" + entry.getKey().getSymbol() + "] = " + entry.getValue());
        }
    }
}
