/*
 * Runs the jobs of the SampleDataController examples and checks each against a number worked out
 * by hand or a sum the analytics must satisfy. The jobs are asset, tree, summary and risk-factor
 * tables, aggregations, set operations, catalog-built analytics, composite resolution, parameter
 * substitution and model rebasing. Each test uses a fresh instance under JUnit's default
 * lifecycle, so the shared AnalyticsContext and EvaluationContext fields start anew per test.
 * Parameters set on the context in one test therefore do not leak into another. Two helpers reduce
 * results to comparable values: a weighted column sum and a map keyed by asset symbol.
 */
package com.teltavo.example.ati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.aggregator.LinearAggregator;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetMctrAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.asset.filtering.AssetValueGreaterThanSelectionAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationFromScheme;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.classification.SelectClassificationSchemeNode;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.RiskFactorExposureAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVolatilityAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.asset.AssetActiveHoldingsAnalytic;
import com.teltavo.ati.catalog.Catalog;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.AssetAnalyticColumn;
import com.teltavo.ati.table.AssetTable;
import com.teltavo.ati.table.AssetTableConfiguration;
import com.teltavo.ati.table.AssetTreeTable;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.SummaryAnalyticColumn;
import com.teltavo.ati.table.SummaryTable;
import com.teltavo.ati.table.SummaryTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.universe.AssetComplementAnalytic;
import com.teltavo.ati.universe.AssetUnionAnalytic;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.example.ati.timeseries.ProgramOutput;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * One test per job of the examples that run on SampleDataController.
 */
class SampleDataJobsTest {

	private static final double TOL = 1e-9;
	/**
	 * The same singleton sample controller backs every test and both contexts.
	 */
	private final IDataController dc = SampleDataController.getInstance();
	/**
	 * Built in USD on the "price" attribute; tests that need another currency or price attribute
	 * call context directly.
	 */
	private final AnalyticsContext context = context("USD", "price");
	private final EvaluationContext eval = new EvaluationContext(context);

	/**
	 * Only the base currency and the price attribute name vary; the date, exchange-rate attribute,
	 * description attribute, return strategy and last argument stay fixed.
	 */
	private AnalyticsContext context(String currency, String prices) {
		return new AnalyticsContext(dc, SampleDataController.DATE, currency, prices, "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
	}

	/**
	 * A null weights name weights every row by 1. A null cell in either column adds 0, e.g. rows
	 * (0.5, 0.2) and (null, 0.4) sum to 0.1.
	 */
	private static double columnSum(AssetTable table, String column, String weights) {
		double sum = 0;
		for (Asset a : table.getRowKeys()) {
			Double v = (Double) table.getRow(a).getValue(column);
			Double w = weights == null ? Double.valueOf(1) : (Double) table.getRow(a).getValue(weights);
			sum += v == null || w == null ? 0 : v * w;
		}
		return sum;
	}

	/**
	 * Assets sharing a symbol would collapse to one entry, with the last one iterated winning.
	 */
	private static Map<String, Object> bySymbol(Map<Asset, ?> values) {
		Map<String, Object> result = Maps.newHashMap();
		for (Map.Entry<Asset, ?> e : values.entrySet()) {
			result.put(e.getKey().getSymbol(), e.getValue());
		}
		return result;
	}

	@Test
	void assetTableWeightsSumToOneActiveWeightsToZeroAndBenchmarkBetaIsOne() {
		AssetTable table = RealisticAssetTableExample.buildAssetTable(dc, SampleDataController.DATE, "USD", "nonTrivialPrices", "exchangeRates",
				"desc", "sharesBM", "pf3", "TestModel", "ticker", "ticker", "ticker", "ticker");
		assertEquals(1.0, columnSum(table, "pf(%)", null), TOL);
		assertEquals(0.0, columnSum(table, "aHold(%)", null), TOL);
		// Weighting each asset's beta by its benchmark weight gives the benchmark's beta, which
		// must be 1.
		assertEquals(1.0, columnSum(table, "pBeta", "bm(%)"), TOL);
	}

	@Test
	void holdingsScaledByTheirNetValueAreWeightsThatSumToOne() throws Exception {
		String[] lines = ProgramOutput.lines(PortfolioHoldingsExample::main);
		// The four asset lines follow this header line, and the TOTAL line comes after them at
		// offset 5.
		int scaled = Arrays.asList(lines).indexOf("  Scaled Values:");
		// pf1: A1 1100 of a net value of 3700
		assertEquals("    A1 = " + 1100.0 / 3700, lines[scaled + 1]);
		assertEquals("    TOTAL: 1.0", lines[scaled + 5]);
	}

	@Test
	void treeTableNodeIsTheSumOfItsLeavesForASubnodeOfAModelScheme() {
		AssetTableConfiguration config = new AssetTableConfiguration(new NamedAssetUniverse(Sets.newHashSet("A1", "A2", "A4")),
				Lists.<AssetAnalyticColumn<?>> newArrayList(new AssetAnalyticColumn<Double>("H2S", new DoubleAttributeLookup("hardToSell"), new LinearAggregator())),
				new ClassificationFromScheme(new SelectClassificationSchemeNode("GlobalRiskModel.Common Factors", "Style")));
		AssetTreeTable table = TableFactory.createAssetTreeTable(config, context);
		ClassificationNode root = table.getClassification().getClassificationScheme().getRoot();
		ClassificationNode factor1 = ClassificationUtils.getClassificationNodeByName("factor1", root);
		ClassificationNode factor2 = ClassificationUtils.getClassificationNodeByName("factor2", root);
		// factor1: A2 exposure 0.8 x 1; factor2: A2 0.2 x 1 + A4 1.0 x 1
		assertEquals(0.8, (Double) table.getRow(factor1).getValue("H2S"), TOL);
		assertEquals(1.2, (Double) table.getRow(factor2).getValue("H2S"), TOL);
		// The root is 0.8 + 1.2 = 2.0, the sum of its two factor nodes.
		assertEquals(2.0, (Double) table.getRow(root).getValue("H2S"), TOL);
	}

	@Test
	void longNamesAreCountedPerMarketCapBucket() {
		AssetDoubleAnalytic longs = new AssetValueGreaterThanSelectionAnalytic(new PortfolioHoldings("longShortHoldings"), new DoubleWrapper(0.0));
		// Dividing the selection by itself gives 1 for each long asset, so aggregating these ones
		// counts names.
		Map<Asset, Double> ones = eval.evaluate(new AssetArithmeticOperationAnalytic(longs, longs, ArithmeticOperator.DIVIDE), null);
		Map<ClassificationNode, Double> counts = new LinearAggregator().aggregate(eval, ones, eval.evaluate(new ClassificationLookup("MarketCapBuckets"), null));
		Map<String, Double> byName = Maps.newHashMap();
		for (Map.Entry<ClassificationNode, Double> e : counts.entrySet()) {
			byName.put(e.getKey().getName(), e.getValue());
		}
		// Empty buckets are reported as 0.0 rather than left out, and the root MarketCapBuckets
		// holds all 3 = 0 + 2 + 1.
		assertEquals(ImmutableMap.of("smallCap", 0.0, "midCap", 2.0, "largeCap", 1.0, "MarketCapBuckets", 3.0), byName);
	}

	@Test
	void setOperationsAndAnAnalyticBuiltByItsCatalogName() {
		AssetUnionAnalytic union = new AssetUnionAnalytic(new PortfolioHoldings("pf1"), new DoubleAttributeLookup("largeCap"));
		// The union keeps every asset held in pf1 or present in largeCap.
		assertEquals(ImmutableSet.of("A1", "A2", "A3", "A4", "A5"), bySymbol(eval.evaluate(union, dc.getAssetSet())).keySet());
		// Of all assets with a ticker, only Cash is in neither pf1 nor largeCap.
		assertEquals(ImmutableSet.of("Cash"),
				bySymbol(eval.evaluate(new AssetComplementAnalytic(new StringAttributeLookup("ticker"), union), dc.getAssetSet())).keySet());

		// Building "mctr" through the catalog with named parameters must give the same result as
		// constructing AssetMctrAnalytic directly.
		AssetAnalytic<?> built = (AssetAnalytic<?>) Catalog.createTeltavoCatalog().getItemByName("mctr").builder()
				.setParameter("factorRiskModel", new FactorRiskModelLookup("TestModel")).setParameter("holdings", new PortfolioHoldings("pf3")).build();
		assertEquals(eval.evaluate(new AssetMctrAnalytic(new FactorRiskModelLookup("TestModel"), new PortfolioHoldings("pf3")), null),
				eval.evaluate(built, null));
	}

	@Test
	void customAnalyticRegisteredInACatalogIsBuiltAndEvaluated() {
		// The custom catalog holds only the item that AssetBuySellTypeAnalytic exposes, and it is
		// found by its name "buy-sell-type".
		Catalog catalog = new Catalog("custom", "custom analytics").addItem(AssetBuySellTypeAnalytic.CATALOG_ITEM);
		AssetAnalytic<?> trades = (AssetAnalytic<?>) catalog.getItemByName("buy-sell-type").builder()
				.setParameter("initial", new PortfolioHoldings("pf1")).setParameter("final", new PortfolioHoldings("pf2")).build();
		assertEquals(ImmutableMap.of("A1", "BUY", "A2", "SELL ALL", "A3", "BUY", "A4", "BUY NEW", "A5", "SELL ALL"),
				bySymbol(eval.evaluate(trades, null)));
	}

	@Test
	void compositeBenchmarkResolvesToTheResolvedAccount() {
		Map<Asset, Double> resolved = eval.evaluate(new CompositeAssetConstituentsResolver(new DoubleAttributeLookup(SampleDataController.COMPOSITE_BENCHMARK_ID)),
				dc.getAssetSet());
		// Resolving the composite benchmark's constituents must equal the holdings stored for the
		// resolved account on the same date.
		assertEquals(dc.getPortfolio(SampleDataController.RESOLVED_COMPOSITE_ACCOUNT_ID, SampleDataController.DATE).getHoldings(), resolved);
	}

	@Test
	void parameterisedBenchmarkIsScaledToThePortfolioValue() {
		// The ${portfolio} and ${benchmark} placeholders below are filled from these context
		// parameters when evaluated.
		context.setParameter("portfolio", "pf3");
		context.setParameter("benchmark", "largeCap");
		DoubleAttributeLookup bm = new DoubleAttributeLookup("${benchmark}");
		// Each benchmark value is multiplied by total(pf3) / total(benchmark), so the scaled
		// benchmark has the portfolio's total.
		AssetArithmeticOperationAnalytic scaled = new AssetArithmeticOperationAnalytic(bm, new ScalarOperator(
				new TotalValueAnalytic(new PortfolioHoldings("${portfolio}")), new TotalValueAnalytic(bm), ArithmeticOperator.DIVIDE), ArithmeticOperator.MULTIPLY);
		assertEquals(ImmutableMap.of("A4", 2400.0, "A5", 2400.0), bySymbol(eval.evaluate(scaled, null)));
	}

	@Test
	void summaryTableReportsTheMissingExchangeRateAndSkipsTheUnpricedAsset() {
		SummaryTable table = TableFactory.createSummaryTable(new SummaryTableConfiguration(Lists.newArrayList(
				new SummaryAnalyticColumn("pf7 value", new TotalValueAnalytic(new PortfolioHoldings("pf7"))),
				new SummaryAnalyticColumn("pf8 value", new TotalValueAnalytic(new PortfolioHoldings("pf8"))))), context("USD", "messedUpPrices"));
		// pf7: A1 100 x 1 + A3 200 x 3; A4 has no price and is skipped
		assertEquals(700.0, table.getRow().getValue("pf7 value"));
		// pf8 has no value because an exchange rate is missing.
		assertNull(table.getRow().getValue("pf8 value"));
		// Only one exception is recorded, so A4's missing price in pf7 is skipped without one.
		assertEquals(1, table.getExceptions().size());
		MissingExchangeRateEvaluationException e = (MissingExchangeRateEvaluationException) table.getExceptions().get(0);
		assertEquals("pf8 value", e.getColumn().getName());
	}

	@Test
	void riskFactorTableGivesVolatilityAndExposurePerFactor() {
		FactorRiskModelLookup frm = new FactorRiskModelLookup("TestModel");
		RiskFactorTable table = TableFactory.createRiskFactorTable(new RiskFactorTableConfiguration(frm, Lists.newArrayList(
				new RiskFactorColumn("vol", new RiskFactorVolatilityAnalytic(frm)), new RiskFactorColumn("exp", new RiskFactorExposureAnalytic(new PortfolioHoldings("pf3")))),
				new ClassificationSchemeLookup(SampleDataController.TEST_MODEL_CLSCH)), context);
		ClassificationNode factor2 = ClassificationUtils.getClassificationNodeByName("factor2", table.getRiskDecompositionScheme().getRoot());
		// TestModel gives factor2 a variance of 0.099, so its volatility is the square root.
		assertEquals(Math.sqrt(0.099), (Double) table.getRow(factor2).getValue("vol"), TOL);
		// A3 0.9 x 1400 + A4 1.0 x 2000
		assertEquals(3260.0, (Double) table.getRow(factor2).getValue("exp"), TOL);
	}

	@Test
	void decompositionRowsSumToTheTotalVariance() {
		PortfolioHoldings pf = new PortfolioHoldings("pf1");
		FactorRiskModelLookup frm = new FactorRiskModelLookup("GlobalRiskModel");
		RiskFactorTable table = TableFactory.createRiskFactorTable(new RiskFactorTableConfiguration(frm,
				ExampleUtil.defineRiskDecompColumns(pf, new PortfolioReferenceValue(new PortfolioLookup("pf1")), frm),
				new DefaultCommonFactorsScheme(frm)), context);
		// Both variance-share columns must reach 100% over the leaves, with a missing leaf value
		// counting as 0.
		for (String column : new String[] {"RD-%Variance", "RDCD-%variance"}) {
			double sum = 0;
			for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(table.getRiskDecompositionScheme())) {
				Double v = (Double) table.getRow(leaf).getValue(column);
				sum += v == null ? 0 : v;
			}
			assertEquals(1.0, sum, TOL, column);
		}
	}

	@Test
	void rebasedModelExpressesCurrencyFactorsAgainstTheNewBase() {
		FactorRiskModel usd = context.getFactorRiskModel("GlobalRiskModel", null);
		FactorRiskModel eur = context("EUR", "price").getFactorRiskModel("GlobalRiskModel", null);
		assertEquals("EUR", eur.getBaseCurrency().getID());
		// var(USD - EUR) = var(USD) + var(EUR) - 2 cov
		assertEquals(usd.getCovariance("USD", "USD") + usd.getCovariance("EUR", "EUR") - 2 * usd.getCovariance("USD", "EUR"), eur.getCovariance("USD", "USD"), TOL);
		// Factors that are not currencies keep their covariances under rebasing.
		assertEquals(usd.getCovariance("factor1", "factor2"), eur.getCovariance("factor1", "factor2"), TOL);
		// Exposures are unchanged by rebasing.
		assertEquals(usd.getFactorExposure("USD", SampleDataController.A2), eur.getFactorExposure("USD", SampleDataController.A2));
	}

	@Test
	void restrictedEvaluationLeavesTheStoredAttributeWhole() {
		DoubleAttributeLookup beta = new DoubleAttributeLookup("Beta");
		int size = eval.evaluate(beta, null).size();
		// Evaluation restricted to A1 must not shrink the attribute the controller stores.
		eval.evaluate(new AssetActiveHoldingsAnalytic(beta, beta), Sets.newHashSet(SampleDataController.A1));
		assertEquals(size, dc.getAttribute("Beta", SampleDataController.DATE).size());
	}

	@Test
	void catalogListsEveryAnalyticClassOnceWithItsConstructorParameters() {
		Set<Class<?>> classes = Sets.newHashSet();
		for (CatalogItem item : Catalog.createTeltavoCatalog().getItems()) {
			// Each item must describe exactly as many parameters as its constructor takes.
			assertEquals(item.getConstructor().getParameterTypes().length, item.getParameters().size(), item.getName());
			// Set.add returns false for a class already seen, so a class listed twice fails here
			// under that item's name.
			assertTrue(classes.add(item.getItemClass()), item.getName());
		}
		// one item per class added in createTeltavoCatalog: no two share a name
		assertEquals(157, classes.size());
	}

	@Test
	void assetFiltersAreListedAsReturningTheAssetValuesTheyKeep() {
		for (CatalogItem item : Catalog.createTeltavoCatalog().getItems()) {
			// Packages are compared by identity, which picks out items whose classes sit in the
			// same package as AssetValueGreaterThanSelectionAnalytic.
			if (item.getItemClass().getPackage() == AssetValueGreaterThanSelectionAnalytic.class.getPackage()) {
				assertEquals(ParameterType.ASSET_DOUBLE, item.getReturnType(), item.getName());
			}
		}
	}
}
