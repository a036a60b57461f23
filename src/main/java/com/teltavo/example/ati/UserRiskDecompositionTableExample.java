/*
 * Decomposes the risk of portfolio pf1 under TestModel, with rows classified by the user-defined
 * MarketCapBuckets classification instead of the model's factor scheme. The columns come from
 * ExampleUtil.defineRiskDecompColumns, given the holdings, the portfolio reference value and the
 * model. ExampleUtil also prints the resulting risk factor table.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.List;

public final class UserRiskDecompositionTableExample {

    private UserRiskDecompositionTableExample() {
    }

    /**
     * Entry point for example
     */
    public static void main(String[] args) {

        IDataController data = SampleDataController.getInstance();

        AnalyticsContext ctx = new AnalyticsContext(data, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);

        // Setup analytics for populating table
        PortfolioHoldings pf = new PortfolioHoldings("pf1");
        // Holdings and reference value both name "pf1", so column values that are scaled by the
        // reference value relate to the same portfolio.
        SummaryDoubleAnalytic pfRef = new PortfolioReferenceValue(new PortfolioLookup("pf1"));

        FactorRiskModelAnalytic frm = new FactorRiskModelLookup("TestModel");

        // The columns are built by the shared helper, which keeps this decomposition consistent
        // with the other examples that use it.
        List<RiskFactorColumn> columns = ExampleUtil.defineRiskDecompColumns(pf, pfRef, frm);

        // Use a classification scheme based on market cap buckets
        ClassificationAnalytic scheme = new ClassificationLookup("MarketCapBuckets");

        // Create the configuration
        RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, null, null, columns, scheme);
        // The configuration passes null for its second and third arguments, so only the model, the
        // columns and the classification scheme are given.
        RiskFactorTable table = TableFactory.createRiskFactorTable(config, ctx);

        // Print table
        ExampleUtil.printRiskDecompositionTableInfo(table, pf, "pf1", ctx);
    }
}
