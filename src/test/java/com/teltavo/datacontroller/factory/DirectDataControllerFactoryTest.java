/*
 * Checks the data controller built by DirectDataControllerFactory against the demo database, and
 * it is shared by both tests through one static connection opened before any test runs. The first
 * test reads one attribute's rows with plain JDBC and loads them into an InMemoryDataController.
 * It then requires the direct controller to return the same attribute. The second test builds a
 * historical stress risk-factor table and recomputes the scenario by hand from the model,
 * cumulative factor returns, holdings and prices. The per-factor leaf contributions must add up to
 * that total.
 */
package com.teltavo.datacontroller.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.stresstesting.HistoricalStressFactorReturnAnalytic;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the demo database that scripts/setup-db.sh sets up.
 */
class DirectDataControllerFactoryTest {
	private static final DataSourceProperties DEMO = new DataSourceProperties("teltavo", "secret", "jdbc:postgresql://localhost:5432/exampledb",
			"org.postgresql.Driver");
	/**
	 * Set once in connect and read by every test, so the tests depend on that setup having
	 * succeeded.
	 */
	private static IDataController db;

	@BeforeAll
	static void connect() throws Exception {
		// The factory gets the user and the password passed through DigestUtil's scrambleString,
		// while the raw JDBC query in the first test connects with DEMO's own credentials.
		db = DirectDataControllerFactory.getInstance(DEMO, "teltavo", new DigestUtil().scrambleString("secret"));
	}

	@Test
	void answersLikeTheInMemoryControllerForTheSameRows() throws Exception {
		String name = "US2TeltavoMH.Historical Beta";
		LocalDate day = new LocalDate("2009-06-01");
		Attribute<Double> rows = Attribute.getDoubleInstance(name, null, day, UnitType.NUMBER);
		// The rows are read straight from the attribute table so that the expected value does not
		// come through the factory's controller.
		try (Connection connection = DriverManager.getConnection(DEMO.getUrl(), DEMO.getUser(), DEMO.getPassword());
				PreparedStatement select = connection.prepareStatement("SELECT asset, value FROM attribute WHERE name = ? AND date = ?")) {
			select.setString(1, name);
			select.setDate(2, java.sql.Date.valueOf("2009-06-01"));
			try (ResultSet row = select.executeQuery()) {
				while (row.next()) {
					rows.put(AssetFactory.getSimpleAsset(row.getString(1)), row.getDouble(2));
				}
			}
		}
		// Saving and re-reading through InMemoryDataController gives an expected Attribute built
		// by the reference controller, so assertEquals compares two controller outputs rather than
		// a hand-built map.
		InMemoryDataController memory = new InMemoryDataController();
		memory.saveAttribute(rows);
		assertEquals(memory.getAttribute(name, day), db.getAttribute(name, day));
		// For 2009-05-30 the controller must return null, not an empty attribute.
		assertNull(db.getAttribute(name, day.minusDays(2)));
	}

	@Test
	void historicalStressContributionsAddUpToTheScenarioTotal() {
		LocalDate today = new LocalDate("2012-11-01");
		LocalDate start = new LocalDate("2011-01-20");
		LocalDate end = new LocalDate("2011-01-27");
		AnalyticsContext context = new AnalyticsContext(db, today, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
		FactorRiskModelLookup frm = new FactorRiskModelLookup("US2TeltavoMH");
		// The analytic applies the factor returns between start and end to the Russell 1000
		// holdings, sized by that market's portfolio reference size.
		HistoricalStressFactorReturnAnalytic stress = new HistoricalStressFactorReturnAnalytic(new AttributeLookupAsBaseCurrencyAssetDouble(
				"market.Russell 1000"), start, end, AnalyticsUtils.getPortfolioReferenceSize("market.Russell 1000"));
		RiskFactorTable table = TableFactory.createRiskFactorTable(new RiskFactorTableConfiguration(frm,
				Lists.newArrayList(new RiskFactorColumn("contribution", stress)), new DefaultCommonFactorsScheme(frm)), context);

		// The scenario: every holding's value times its exposures times the factor returns of the window.
		FactorRiskModel model = db.getFactorRiskModel("US2TeltavoMH", today, null);
		// Cumulative returns at both ends of the window give each factor's window return as (1 +
		// after) / (1 + before) - 1, e.g. 1.21 / 1.10 - 1 = 0.10.
		FactorAttribute before = db.getFactorAttribute("US2TeltavoMH.Cumulative Returns", start);
		FactorAttribute after = db.getFactorAttribute("US2TeltavoMH.Cumulative Returns", end);
		Attribute<?> shares = db.getAttribute("market.Russell 1000", today);
		Attribute<?> prices = db.getAttribute("price", today);
		double total = 0;
		for (Asset asset : shares.keySet()) {
			for (String factor : model.getFactorNames()) {
				// Each asset contributes shares × price × exposure × window return for every
				// factor, e.g. 10 × 50 × 0.8 × 0.10 = 40.
				total += (Double) shares.get(asset) * ((CurrencyValue) prices.get(asset)).getValue() * model.getFactorExposure(factor, asset)
						* ((1 + after.get(factor)) / (1 + before.get(factor)) - 1);
			}
		}
		double contributions = 0;
		for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(table.getRiskDecompositionScheme())) {
			// Only leaves named after a model factor are summed, so the sum covers the same terms
			// as the hand-computed total.
			if (model.getFactorNames().contains(leaf.getName())) {
				contributions += (Double) table.getRow(leaf).getValue(0);
			}
		}
		// A zero total would make the relative tolerance below zero and the check meaningless, so
		// a non-zero scenario is required first.
		assertNotEquals(0.0, total);
		// The tolerance is relative: 1e-9 of the total's size.
		assertEquals(total, contributions, 1e-9 * Math.abs(total));
	}
}
