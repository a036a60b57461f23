package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.aggregator.LinearAggregator;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetMctrAnalytic;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.classification.ClassificationLevelAttribute;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.RiskDecompositionAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorExposureAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorPowerAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorScaleAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.holdings.AttributeFilteredHoldings;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.holdings.SpecificHoldings;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.timeseries.TSRiskFactorColumn;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Static helpers shared by the examples: number formats, row printers for asset, aggregation, risk
 * and summary tables, column definitions, and a data controller factory. It cannot be
 * instantiated.
 */
public final class ExampleUtil {
    // user name and password for getDataController method
    public static final String DEFAULT_USER_NAME = "teltavo";

    public static final String DEFAULT_PASSWORD = "<password>";

    // delimiter used when printing cells of data.
    static final String DELIM = "|";

    // Used when printing monetary values
    static final NumberFormat CURRENCY_FORMAT;

    // Used when printing numerical values
    static final NumberFormat NUMBER_FORMAT;

    // Used when printing percentages (0.01 will be printed as 1%)
    static final NumberFormat PERCENT_FORMAT;

    static {

        // Format currency using the default locale currency
        CURRENCY_FORMAT = NumberFormat.getCurrencyInstance();

        // construct percentage formatter with 4 digits precision
        PERCENT_FORMAT = NumberFormat.getPercentInstance();
        // Equal minimum and maximum fix the digit count at four, trailing zeros included. So 0.01
        // prints as 1.0000% in a locale using a period.
        PERCENT_FORMAT.setMaximumFractionDigits(4);
        PERCENT_FORMAT.setMinimumFractionDigits(4);

        // Note that Java will use the default locale by default
        NUMBER_FORMAT = NumberFormat.getNumberInstance();
        // Always exactly two decimals; for example, 1234.5 prints as 1,234.50 in a US locale.
        NUMBER_FORMAT.setMinimumFractionDigits(2);
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    // Private constructor, we don't want a user to instantiate us
    private ExampleUtil() {
    }

    // Prints an individual table cell
    public static void printCell(final Object o) {
        // Starts empty so a null cell still prints the delimiter with nothing after it, keeping
        // later cells in their columns.
        String s = "";

        // Attempt to cast the cell as a currency value
        if (o instanceof CurrencyValue) {
            CurrencyValue v = (CurrencyValue) o;
            // Only v.getValue() is formatted, so the printed symbol is that of the default locale.
            s = (ExampleUtil.CURRENCY_FORMAT.format(v.getValue()));
        } // Attempt to treat the cell as a double value
        else if (o instanceof Double) {
            // Only a boxed Double takes this branch; Integer, Float and other numbers fall through
            // to toString unformatted.
            s = ExampleUtil.NUMBER_FORMAT.format(o);
        } else if (o != null) {
            s = o.toString();
        }
        // Every cell is prefixed with DELIM, so a row printed without a key starts with a
        // delimiter.
        System.out.print(ExampleUtil.DELIM + s);
    }

    // method for printing a row from the visible Universe.
    public static void printAssetRow(final Table.Row<Asset> row) {
        // Prints the symbol and the row's description when the key is an asset, then each column
        // value as a cell, then ends the line.
        Asset a = row.getKey();

        // check for a null asset. This may happen when the row key does not encode an asset.
        if (a != null) {
            System.out.print(a.getSymbol());
            ExampleUtil.printCell(row.getDescription());
        }

        // this loop will not run if there are no columns
        for (int i = 0; i < row.getColumnCount(); i++) {
            ExampleUtil.printCell(row.getValue(i));
        }
        System.out.println();
    }

    // method for printing a row from the aggregation table
    public static void printAggregateRow(final Table.Row<ClassificationNode> row) {
        // Same layout as printAssetRow, but the key is a node and the description comes from the
        // node, not the row.
        ClassificationNode n = row.getKey();

        // check for null node. This may happen when the row key does not
        // represent a classification node.
        if (n != null) {
            System.out.print(n.getName());
            ExampleUtil.printCell(n.getDescription());
        }

        // this loop will not run if there are no columns.
        for (int i = 0; i < row.getColumnCount(); i++) {
            ExampleUtil.printCell(row.getValue(i));
        }

        System.out.println();
    }

    // methods for printing rows from the "Risk Decomposition" table.
    // double values are printed as their square root divided by the given value, as a percentage.
    public static void printRiskRow(final Table.Row<ClassificationNode> row, final double value) {
        // Prints a node row where each Double is taken as a variance. Its square root is divided
        // by value and shown as a percentage.
        ClassificationNode n = row.getKey();

        // check for null node. This may happen when the row key does not
        // represent a classification node.
        if (n != null) {
            System.out.print(n.getName());
            ExampleUtil.printCell(n.getDescription());
        }

        // this loop will not run if there are no columns.
        for (int i = 0; i < row.getColumnCount(); i++) {
            Object o = row.getValue(i);

            if (o == null) {
                System.out.print(ExampleUtil.DELIM);
            } else if (o instanceof Double) {
                // For example, variance 0.04 with value 2 gives 0.2 / 2 = 0.1, printed as
                // 10.0000%. Math.sqrt of a negative value yields NaN, and a positive result over a
                // value of 0 yields Infinity.
                System.out.print(ExampleUtil.DELIM + ExampleUtil.PERCENT_FORMAT.format(Math.sqrt((double) o) / value));
            } else {
                System.out.print(ExampleUtil.DELIM + o.toString());
            }
        }

        System.out.println();
    }

    public static void printVarianceRow(final Table.Row<ClassificationNode> row) {
        // Same layout as printRiskRow, but Doubles are printed directly as percentages; for
        // example, 0.25 prints as 25.0000%.
        ClassificationNode n = row.getKey();

        // check for null node. This may happen when the row key does not
        // represent a classification node.
        if (n != null) {
            System.out.print(n.getName());
            ExampleUtil.printCell(n.getDescription());
        }

        // this loop will not run if there are no columns.
        for (int i = 0; i < row.getColumnCount(); i++) {
            Object o = row.getValue(i);

            if (o == null) {
                System.out.print(ExampleUtil.DELIM);
            } else {
                if (o instanceof Double) {
                    System.out.print(ExampleUtil.DELIM + ExampleUtil.PERCENT_FORMAT.format(o));
                } else {
                    System.out.print(ExampleUtil.DELIM + o.toString());
                }
            }
        }

        System.out.println();
    }

    // method for printing rows from a summary table.
    // summary tables have no asset or classification key
    public static void printSummaryRow(final Table.Row<?> row) {
        // No key is printed and values bypass the formats, so raw toString output follows each
        // DELIM.
        for (int i = 0; i < row.getColumnCount(); i++) {
            System.out.print(ExampleUtil.DELIM + row.getValue(i));
        }
        System.out.println();
    }

    // Asset universe containing 4 assets
    public static AssetAnalytic<?> defineAssetUniverse() {
        // A hash set, so the names reach NamedAssetUniverse in no fixed order.
        Set<String> assets = Sets.newHashSet();
        assets.add("Cash");
        assets.add("A1");
        assets.add("A2");
        assets.add("A4");
        AssetAnalytic<?> universe = new NamedAssetUniverse(assets);

        return universe;
    }

    // Definition of columns for the "Asset-wise" table
    public static List<AssetAnalyticColumn<?>> defineAssetColumns() {
        // The list order is the column order of each row printed by printAssetRow.
        List<AssetAnalyticColumn<?>> columns = Lists.newArrayList();

        // portfolio independent columns: we will define independent part and portfolio part just to illustrate reuse
        columns.add(new AssetAnalyticColumn("Ticker", new StringAttributeLookup("ticker")));
        columns.add(new AssetAnalyticColumn("Price", new CurrencyValueAttributeLookup("price")));

        // aggregate hardToSell with a linear aggregator
        columns.add(new AssetAnalyticColumn("H2S", new DoubleAttributeLookup("hardToSell"), new LinearAggregator()));

        // columns related to "pf3"
        PortfolioHoldings pfh3 = new PortfolioHoldings("pf3");
        FactorRiskModelLookup frm = new FactorRiskModelLookup("TestModel");
        columns.add(new AssetAnalyticColumn("pf3-MCTR", new AssetMctrAnalytic(frm, pfh3)));
        columns.add(new AssetAnalyticColumn("pf3 currency", pfh3));
        // compute weight of portfolio holding value by dividing by the portfolio reference value
        columns.add(new AssetAnalyticColumn("pf3 weights", new AssetArithmeticOperationAnalytic(pfh3, new PortfolioReferenceValue(new PortfolioLookup("pf3")), ArithmeticOperator.DIVIDE)));

        // columns related to pf3 filtered by hardToSell
        AttributeFilteredHoldings pfh3Filtered = new AttributeFilteredHoldings(pfh3, new DoubleAttributeLookup("hardToSell"));
        columns.add(new AssetAnalyticColumn("pf3-filtered-MCTR", new AssetMctrAnalytic(frm, pfh3Filtered)));
        columns.add(new AssetAnalyticColumn("pf3-filtered", pfh3Filtered));

        // columns related to ad-hoc portfolio
        Map<String, Double> adHocHoldings = Maps.newHashMap();
        // Keyed by asset name; Cash and A2 from the universe are not held in this portfolio.
        adHocHoldings.put("A1", 200.);
        adHocHoldings.put("A4", 100.);
        SpecificHoldings adHoc = new SpecificHoldings(adHocHoldings);
        columns.add(new AssetAnalyticColumn("adhoc-MCTR", new AssetMctrAnalytic(frm, adHoc)));
        columns.add(new AssetAnalyticColumn("adhoc currency", adHoc));

        columns.add(new AssetAnalyticColumn("Size", new ClassificationLevelAttribute("MarketCapBuckets", "level 1")));

        return columns;
    }

    // a determined set of decompositions is chosen in order to illustrate
    // decompositions by sign, and the effect of construction (common vs. idiosyncratic)
    // on %Variance risk and %Risk.
    // the column key strings are given a prefix of "RD" so that this is visible in
    // the column key.
    //
    public static List<RiskFactorColumn> defineRiskDecompColumns(final PortfolioHoldings pf, final SummaryDoubleAnalytic pfRef, final FactorRiskModelAnalytic frm) {
        // Builds four columns in a fixed order: stddev %, %Variance, common contribution to
        // variance and common %variance. Both %Variance columns use totalVariance as scale, stddev
        // % uses pfRef and the contribution uses pfRef squared.
        List<RiskFactorColumn> columns = Lists.newArrayList();
        SummaryDoubleAnalytic half = new DoubleWrapper(0.5);
        SummaryDoubleAnalytic totalVariance = new TotalVarianceAnalytic(frm, pf);
        // pfRef times itself; for example, a reference of 1000 gives 1,000,000.
        SummaryDoubleAnalytic totalValSq = new ScalarOperator(pfRef, pfRef, ArithmeticOperator.MULTIPLY);

        // regular decomposition
        RiskFactorAnalytic variance = new RiskDecompositionAnalytic(pf, false); // TODO specify approach
        // common
        RiskFactorAnalytic varianceCD = new RiskDecompositionAnalytic(pf, true); // TODO specify approach

        // scaling the variance by the total variance
        RiskFactorAnalytic pctVariance = new RiskFactorScaleAnalytic(variance, totalVariance);
        RiskFactorAnalytic pctVarianceCD = new RiskFactorScaleAnalytic(varianceCD, totalVariance);

        // risk approach (as would be reported in risk decomposition report)
        RiskFactorAnalytic pctRisk = new RiskFactorScaleAnalytic(new RiskFactorPowerAnalytic(variance, half), pfRef);

        // scaling of common decomposition for contribution to variance
        RiskFactorAnalytic pctContribVarCD = new RiskFactorScaleAnalytic(varianceCD, totalValSq);

        // add %Risk and %Variance of the regular decomposition
        columns.add(new RiskFactorColumn("RD-stddev(%)", pctRisk));
        columns.add(new RiskFactorColumn("RD-%Variance", pctVariance));
        // common
        columns.add(new RiskFactorColumn("RDCD-contribToVar(%)", pctContribVarCD));
        columns.add(new RiskFactorColumn("RDCD-%variance", pctVarianceCD));

        return columns;
    }

    // a determined set of decompositions and exposure is chosen in order to illustrate
    // decompositions by sign, and the effect of construction (common vs. idiosyncratic)
    // on %Variance risk and %Risk.
    // the columns match those of the single date table, plus the factor exposure
    public static List<TSRiskFactorColumn> defineTSRiskDecompColumns(final PortfolioHoldings pf, final SummaryDoubleAnalytic pfRef, final FactorRiskModelAnalytic frm) {
        // Uses the same analytics, keys and order as defineRiskDecompColumns, plus a fifth
        // exposure column. Changes to either method must be mirrored in the other.
        List<TSRiskFactorColumn> columns = Lists.newArrayList();
        SummaryDoubleAnalytic half = new DoubleWrapper(0.5);
        SummaryDoubleAnalytic totalVariance = new TotalVarianceAnalytic(frm, pf);
        SummaryDoubleAnalytic totalValSq = new ScalarOperator(pfRef, pfRef, ArithmeticOperator.MULTIPLY);

        // regular decomposition
        RiskFactorAnalytic variance = new RiskDecompositionAnalytic(pf, false); // TODO specify approach
        // common
        RiskFactorAnalytic varianceCD = new RiskDecompositionAnalytic(pf, true); // TODO specify approach

        // scaling the variance by the total variance
        RiskFactorAnalytic pctVariance = new RiskFactorScaleAnalytic(variance, totalVariance);
        RiskFactorAnalytic pctVarianceCD = new RiskFactorScaleAnalytic(varianceCD, totalVariance);

        // risk approach (as would be reported in risk decomposition report)
        RiskFactorAnalytic pctRisk = new RiskFactorScaleAnalytic(new RiskFactorPowerAnalytic(variance, half), pfRef);

        // scaling of common decomposition for contribution to variance
        RiskFactorAnalytic pctContribVarCD = new RiskFactorScaleAnalytic(varianceCD, totalValSq);

        // add %Risk and %Variance of the regular decomposition
        columns.add(new TSRiskFactorColumn("RD-stddev(%)", pctRisk));
        columns.add(new TSRiskFactorColumn("RD-%Variance", pctVariance));
        // common
        columns.add(new TSRiskFactorColumn("RDCD-contribToVar(%)", pctContribVarCD));
        columns.add(new TSRiskFactorColumn("RDCD-%variance", pctVarianceCD));
        // exposure
        columns.add(new TSRiskFactorColumn("Factor exposure", new RiskFactorExposureAnalytic(pf)));

        return columns;
    }

    public static Map<Asset, Double> getHoldings(final AnalyticsContext context, final PortfolioHoldings pf) {
        // Evaluates the holdings over every asset in the context's asset descriptions, using a
        // fresh EvaluationContext.
        return pf.evaluate(new EvaluationContext(context), context.getAssetDescriptions().getAssets());
    }

    // add up the holdings.
    public static double calculateSum(final Map<Asset, Double> assetValues) {
        // An empty map sums to 0; a null value throws on unboxing.
        double sum = 0d;

        for (Map.Entry<Asset, Double> entry : assetValues.entrySet()) {
            sum += entry.getValue();
        }
        return sum;
    }

    public static void printRiskDecompositionTableInfo(final RiskFactorTable table, final PortfolioHoldings pf, final String pfName, final AnalyticsContext context) {
        // Prints the portfolio name and summed holding value, then the decomposition tree and one
        // variance row per leaf. It then prints every node depth-first from the root, so leaf rows
        // appear twice.
        Map<Asset, Double> hold = getHoldings(context, pf);
        double value = calculateSum(hold);
        String p = "portfolio=" + pfName;
        System.out.println(p);
        p = "value=" + value;
        System.out.println(p);
        System.out.println();

        // print a description of the risk decomposition.
        System.out.println(table.getRiskDecompositionScheme().toStringTree());
        System.out.println();
        for (ClassificationNode node : ClassificationUtils.getAllLeafNodes(table.getRiskDecompositionScheme())) {
            ExampleUtil.printVarianceRow(table.getRow(node));
        }
        System.out.println();

        printNodes(table.getRiskDecompositionScheme().getRoot(), table);
    }

    /**
     * Pre-order: a node's row prints before its children's, and the recursion depth equals the
     * depth of the scheme.
     */
    static void printNodes(final ClassificationNode node, final RiskFactorTable table) {
        ExampleUtil.printVarianceRow(table.getRow(node));

        if (!node.isLeaf()) {
            for (ClassificationNode child : node.getChildren()) {
                printNodes(child, table);
            }
        }
    }

    /**
     * The database used for this example will differ if the system is running on Linux or Windows. It is expected to be the "axiomadb_demo" database for Linux and the "axiomadb_trunk" for Windows. If the data source
     * properties cannot be built, the exception is printed and an IllegalStateException is thrown.
     */
    public static IDataController getDataController() {
        Configuration config = new PropertiesConfiguration();
        String systemOS = System.getProperty("os.name");
        // Only an os.name of exactly "Linux" selects PostgreSQL; every other value, including
        // other Unix systems, selects SQL Server.
        if ("Linux".equals(systemOS)) {
            config.addProperty("dbUrl", "jdbc:postgresql://localhost:5432/axiomadb_demo");
            config.addProperty("dbDriver", "org.postgresql.Driver");
        } else {
            config.addProperty("dbUrl", "jdbc:sqlserver://localhost:1433;database=axiomadb_trunk");
            config.addProperty("dbDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        }
        config.addProperty("dbUser", DEFAULT_USER_NAME);
        config.addProperty("dbPass", DEFAULT_PASSWORD);
        DataSourceProperties dsp;
        try {
            dsp = DataSourceProperties.buildFromConfiguration(config);
            // Only ValidationException is caught and turned into an IllegalStateException; other
            // exceptions from the factory call propagate.
            return DirectDataControllerFactory.getInstance(dsp, dsp.getUser(), new DigestUtil().scrambleString("<password>"));
        } catch (ValidationException e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not create the data controller", e);
        }
    }
}
