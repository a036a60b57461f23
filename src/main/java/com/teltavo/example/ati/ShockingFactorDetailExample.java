/*
 * Builds an analytics context on a directly configured database, shocks one factor of a macro
 * factor risk model by a fixed amount, and prints a risk factor table of the resulting factor
 * contributions. It then reuses the same holdings, factor name and shock value to build a
 * per-asset detail table. That table gives each constituent's factor return under the shock, its
 * weight (holdings divided by the portfolio reference value) and the product of the two as its
 * contribution. Because the shared analytic objects feed both tables and both are evaluated in one
 * context, the detail rows describe the same shock as the factor table. getDataController runs
 * first, and if it fails, main stops with an IllegalStateException.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.stresstesting.AssetFactorReturnShockingAnalytic;
import com.teltavo.ati.analytics.stresstesting.FactorShockingAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

/**
 * Example usage of a stand alone RiskFactorTable with factor return shocking, plus per asset detail
 * for the shocked factor.
 * 
 */
public final class ShockingFactorDetailExample {

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private ShockingFactorDetailExample() {
    }

    public static void main(String[] args) {

        // If the hard-coded connection settings fail validation, getDataController throws
        // IllegalStateException and nothing below runs.
        IDataController data = getDataController();

        LocalDate date = new LocalDate("2012-11-01");
        // The context fixes the valuation date, USD as base currency, the attribute names used for
        // price, exchange rate and description, and gross returns; every table below is evaluated
        // against it.
        AnalyticsContext ctx = new AnalyticsContext(data,
                            date,
                            "USD",
                            "market.Price",
                            "Exchange Rate",
                            "market.Description",
                            AssetReturnStrategy.GROSS_RETURN,
                            0);

        // This one model instance drives the factor shocking column, the classification scheme and
        // the asset-level shocked returns, so all three refer to the same factors.
        FactorRiskModelAnalytic frm = new FactorRiskModelLookup("USMacroDalet5bp");

        // 1. Shock the oil factor
        String pfId = "market.Russell 1000";
        // Holdings come from the portfolio attribute converted to base currency; the same analytic
        // is the shocking input, the detail universe and the numerator of the weights.
        AssetDoubleAnalytic holdings = new AttributeLookupAsBaseCurrencyAssetDouble(pfId);
        SummaryStringAnalytic factorName = new StringWrapper("Oil");
        // The factor name and the -0.3 shock are passed again to the asset-level analytic further
        // down, so the detail table reflects exactly the shock used in the factor table.
        SummaryDoubleAnalytic shockingValue = new DoubleWrapper(-0.3);

        // Factor shocking analytic for configuring a RiskFactorColumn
        List<RiskFactorColumn> columns = Lists.newArrayList();
        // The shocking analytic combines holdings, factor and shock, and its output is shown under
        // the "Factor contribution" column.
        RiskFactorAnalytic shockingAnalytic = new FactorShockingAnalytic(holdings, factorName, shockingValue);
        columns.add(new RiskFactorColumn("Factor contribution", shockingAnalytic));

        // Additional configuration for the macro factor risk model
        ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);

        // Create the configuration
        RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, columns, scheme);
        // TableFactory evaluates the configuration in ctx, which yields one row per node of the
        // common factors scheme.
        RiskFactorTable table = TableFactory.createRiskFactorTable(config, ctx);

        // Print table
        System.out.println();
        // "Node" labels the row-key column, which printTable writes in front of each row's values.
        System.out.print("Node");
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        // Body rows are printed with the helper from HistoricalStressingExample rather than a
        // local loop.
        HistoricalStressingExample.printTable(table);

        // 2. Get the asset level detail for asset factor returns from the shocking
        AssetAnalytic<?> universe = new CompositeAssetConstituentsResolver(holdings);

        // Create detail table
        List<AssetAnalyticColumn<?>> assetColumns = Lists.newArrayList();
        // The asset-level analytic takes the same holdings, model, factor and shock, and gives
        // each asset's factor return under that shock.
        AssetFactorReturnShockingAnalytic assetReturn = new AssetFactorReturnShockingAnalytic(holdings, frm, factorName, shockingValue);

        // Get total portfolio value and weight assets
        SummaryDoubleAnalytic ref = new PortfolioReferenceValue(new PortfolioLookup(pfId));
        // Weight is holding over portfolio reference value; for example, a 2,000,000 holding in a
        // portfolio whose reference value is 100,000,000 gives 0.02.
        AssetDoubleAnalytic weight = new AssetArithmeticOperationAnalytic(holdings, ref, ArithmeticOperator.DIVIDE);

        assetColumns.add(new AssetAnalyticColumn<Double>("return", assetReturn));
        // The contribution column multiplies return by weight per asset; a shocked return of -0.05
        // with weight 0.02 gives -0.001.
        assetColumns.add(new AssetAnalyticColumn<Double>("weight", weight));

        // Multiply the asset level factor returns by asset weights to get asset contributions to factors
        assetColumns.add(new AssetAnalyticColumn<Double>("contribution", new AssetArithmeticOperationAnalytic(assetReturn, weight, ArithmeticOperator.MULTIPLY)));

        // Rows come from the constituents that the resolver finds in the holdings, and columns
        // keep their list order: return, weight, contribution.
        AssetTableConfiguration assetTableconfig = new AssetTableConfiguration(universe, assetColumns);

        // Create the table object, based on the configuration and the context
        AssetTable assetTable = TableFactory.createAssetTable(assetTableconfig, ctx);

        // Print the detail table for asset factor returns
        System.out.print("AID|Desc");
        // The "AID|Desc" prefix matches the symbol and description that printAssetRow writes
        // before the values.
        ExampleUtil.printSummaryRow(assetTable.getHeaderRow());

        // Each row key is an asset, and its row is fetched and printed in the order getRowKeys
        // returns.
        for (Asset a : assetTable.getRowKeys()) {
            printAssetRow(assetTable.getRow(a));
        }
    }

    /**
     * printAssetRow writes the symbol and description when the key is non-null, then each column
     * value by index, each followed by '|', and ends the line; a null value prints as "null"
     * through string concatenation.
     */
    public static void printAssetRow(Table.Row<Asset> row) {
        Asset a = row.getKey();
        // When the row has no asset key, only the column values are printed.
        if (a != null) {
            System.out.print(a.getSymbol() + "|");
            System.out.print(row.getDescription() + "|");
        }
        for (int i = 0; i < row.getColumnCount(); i++) {
            System.out.print(row.getValue(i) + "|");
        }
        System.out.println();
    }

    /**
     * On a ValidationException the stack trace is printed and an IllegalStateException is thrown.
     */
    public static IDataController getDataController() {
        // An in-memory properties configuration holds the connection settings that
        // DataSourceProperties reads.
        Configuration config = new PropertiesConfiguration();
        config.addProperty("dbUrl", "jdbc:postgresql://db.example:5432/stress_testing_demo");
        config.addProperty("dbDriver", "org.postgresql.Driver");
        config.addProperty("dbUser", "db_user");
        config.addProperty("dbPass", "DB_PASSWORD");
        try {
            // buildFromConfiguration is the step that can throw ValidationException.
            DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration(config);
            // The user comes from the built properties, while the password is passed through
            // DigestUtil.scrambleString before it goes to the factory.
            return DirectDataControllerFactory.getInstance(dsp, dsp.getUser(), new DigestUtil().scrambleString("DB_PASSWORD"));
        } catch (ValidationException e) {
            // The checked exception is printed and rethrown unchecked with its cause, so main
            // needs no throws clause.
            e.printStackTrace();
            throw new IllegalStateException("Could not create the data controller", e);
        }
    }
}
