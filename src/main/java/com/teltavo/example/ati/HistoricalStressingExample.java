/*
 * Applies historical factor returns over a fixed one-week window to holdings read from a market
 * attribute group, and prints the result as a one-column factor table. main gets a database-backed
 * controller and builds a context at a fixed date. It wraps the stress analytic in a single column
 * and builds the table over the model's default common-factors scheme. printTable then walks that
 * scheme's classification tree depth-first from the root, printing a node before its children. It
 * leaves out three named nodes together with everything below them. getDataController must return
 * a controller before any context can be built.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.stresstesting.HistoricalStressFactorReturnAnalytic;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

public final class HistoricalStressingExample {
	private HistoricalStressingExample() {
	}

	public static void main(String[] args) {
		// getDataController throws when the connection settings fail validation, so no null
		// controller is passed into the context.
		IDataController controller = HistoricalStressingExample.getDataController();

		// The context date is fixed here and does not follow SampleDataController.DATE; the stress
		// window below lies before it.
		LocalDate today = new LocalDate("2012-11-01");
		AnalyticsContext context = new AnalyticsContext(controller, today, "USD", "price", "exchangeRates",
						"desc", AssetReturnStrategy.GROSS_RETURN, 0);

		FactorRiskModelAnalytic frm = new FactorRiskModelLookup("US2TeltavoMH");

		// The attribute name must match the one given to getPortfolioReferenceSize below, or the
		// shocked holdings and the reference size describe different sets.
		AssetDoubleAnalytic holdings = new AttributeLookupAsBaseCurrencyAssetDouble("market.Russell 1000");

		List<RiskFactorColumn> columns = Lists.newArrayList();

		// The window ends seven days after it starts, and these two dates alone choose which
		// historical factor moves are applied.
		LocalDate startDate = new LocalDate("2011-01-20");
		LocalDate endDate = new LocalDate("2011-01-27");

		RiskFactorAnalytic shockingAnalytic = new HistoricalStressFactorReturnAnalytic(holdings, startDate,
						endDate, AnalyticsUtils.getPortfolioReferenceSize(("market.Russell 1000")));

		// The label becomes the column's header text, printed through getHeaderRow in main.
		columns.add(new RiskFactorColumn("Factor contribution", shockingAnalytic));

		ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);

		RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, columns, scheme);

		RiskFactorTable table = TableFactory.createRiskFactorTable(config, context);

		// The header line starts with "Node" so that its values line up with the node names
		// printed at the start of each row.
		System.out.println();
		System.out.print("Node");
		ExampleUtil.printSummaryRow(table.getHeaderRow());

		printTable(table);
	}

	public static void printTable(RiskFactorTable table) {
		ClassificationNode root = table.getRiskDecompositionScheme().getRoot();

		printTable(table, root);
	}

	private static void printTable(RiskFactorTable table, ClassificationNode n) {

		// Returning before the recursion prunes the whole subtree, so the children of a skipped
		// node are never printed either.
		if (isSkipNode(n)) {
			return;
		}

		Table.Row<ClassificationNode> row = table.getRow(n);

		// Each row is written as the node name and a "|", followed by that row's column values.
		System.out.print(n.getName());
		System.out.print("|");

		for (int i = 0; i < row.getColumnCount(); i++) {
			System.out.println(row.getValue(i));
		}

		// The recursion runs parent before children, with no indentation, so depth shows only
		// through the order of the lines.
		for (ClassificationNode child : n.getChildren()) {
			printTable(table, child);
		}
	}

	private static boolean isSkipNode(ClassificationNode n) {
		String nodeName = n.getName();
		// The matches are exact and case-sensitive, so a node with a differently cased name would
		// still be printed.
		return nodeName.equals("Factor-Covariance") || nodeName.equals("Specific")
						|| nodeName.equals("Market Timing");

	}

	/**
	 * Prints the stack trace and throws an IllegalStateException when the configuration fails
	 * validation.
	 */
	public static IDataController getDataController() {
		// The connection settings are built in memory rather than read from a properties file.
		Configuration config = new PropertiesConfiguration();
		config.addProperty("dbUrl", "jdbc:postgresql://db-host.example:5432/stress_testing_demo");
		config.addProperty("dbDriver", "org.postgresql.Driver");
		config.addProperty("dbUser", "example_user");
		config.addProperty("dbPass", "<db-password>");

		DataSourceProperties dsp;
		try {
			dsp = DataSourceProperties.buildFromConfiguration(config);
			// The user name and password are supplied twice: inside the configuration and again as
			// separate arguments to the factory.
			return DirectDataControllerFactory.getInstance(dsp, "example_user", "<db-password>");
		} catch (ValidationException ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Could not create the data controller", ex);
		}

	}
}
