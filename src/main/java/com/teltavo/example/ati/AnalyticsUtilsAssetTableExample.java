package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetIdAnalytic;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.classification.ClassificationLevelAttribute;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.holdings.AttributeFilteredHoldings;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds one flat asset table whose columns mix attribute lookups, risk contributions and holdings
 * of the same portfolio.
 */
public final class AnalyticsUtilsAssetTableExample {

    /** The portfolio to use in the holdings sample. */
    private final static String PORTFOLIO_ID = "longShortHoldings";

    /** The benchmark to use in the MCAR sampler. */
    private final static String BENCHMARK_ID = "S&P5";

    /** The model to use in the risk samplers. */
    private final static String RISKMODEL_ID = "TestModel";

    /** The price to use in the sample. */
    private final static String PRICES_ID = "nonTrivialPrices";

    /** The identifier to use in the identifier column. */
    private final static String ASSET_IDENTIFIER = "ticker";

    /** The attribute that assets are filtered on. */
    private final static String HARD2SELL_ID = "Hard2Sell";

    private AnalyticsUtilsAssetTableExample() {
        // empty
    }

    public static void main(String[] args) {

        // Obtain a data controller, context, universe, columns and build an asset table
        IDataController controller = SampleDataController.getInstance();

        // The price source here is the same "nonTrivialPrices" used by the Price and Shares
        // columns, so all values are priced alike.
        AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "nonTrivialPrices", "exchangeRates", "desc",
                AssetReturnStrategy.GROSS_RETURN, 0);
        AssetAnalytic<?> universe = new AssetIdAnalytic();
        List<AssetAnalyticColumn<?>> columns = defineColumns();
        AssetTableConfiguration config = new AssetTableConfiguration(universe, columns);
        AssetTable table = TableFactory.createAssetTable(config, context);

        // Print out data to the console
        System.out.print("\nAID|Desc");
        // print without a newline so the header row continues the "AID|Desc" line.
        ExampleUtil.printSummaryRow(table.getHeaderRow());

        // Rows are printed in the order getRowKeys returns them.
        for (Asset a : table.getRowKeys())
            ExampleUtil.printAssetRow(table.getRow(a));

    }

    private static List<AssetAnalyticColumn<?>> defineColumns() {
        List<AssetAnalyticColumn<?>> columns = Lists.newArrayList();

        // String version of asset identifier
        columns.add(new AssetAnalyticColumn("Ticker", new StringAttributeLookup("ticker")));

        // Add a pricing column
        columns.add(new AssetAnalyticColumn("Price", new CurrencyValueAttributeLookup("nonTrivialPrices")));

        // Get the Hard to sell flag
        AssetDoubleAnalytic hardToSell = new DoubleAttributeLookup("hardToSell");
        // hardToSell is kept in a variable because it is reused below as the filter of the
        // Filtered column.
        columns.add(new AssetAnalyticColumn("Hard2Sell", hardToSell));

        // Get the portfolio MCTR and MCAR values
        columns.add(new AssetAnalyticColumn("MCTR", AnalyticsUtils.getMctr("TestModel", "longShortHoldings")));
        // MCAR needs the benchmark as well as the model and portfolio that MCTR takes.
        columns.add(new AssetAnalyticColumn("MCAR", AnalyticsUtils.getMcar("TestModel", "longShortHoldings", "S&P5")));

        // Get some values showing holdings
        PortfolioHoldings holdings = new PortfolioHoldings(new PortfolioLookup("longShortHoldings"));
        // holdings is kept in a variable because the Filtered column wraps this same analytic.
        columns.add(new AssetAnalyticColumn("Portfolio Currency", holdings));

        // Shares takes a price source in addition to the portfolio; it matches the context's price
        // source.
        columns.add(new AssetAnalyticColumn("Shares",
                AnalyticsUtils.getPortfolioShares("longShortHoldings", "nonTrivialPrices")));
        columns.add(new AssetAnalyticColumn("Weights", AnalyticsUtils.getPortfolioWeights("longShortHoldings")));

        // Add the holdings filtered by the hard to sell attribute
        columns.add(new AssetAnalyticColumn("Filtered", new AttributeFilteredHoldings(holdings, hardToSell)));

        // Add the market cap bucket (level 1) classification
        columns.add(new AssetAnalyticColumn("Size", new ClassificationLevelAttribute("MarketCapBuckets", "level 1")));

        return columns;
    }
}
