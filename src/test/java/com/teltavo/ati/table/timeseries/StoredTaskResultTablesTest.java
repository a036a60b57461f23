/*
 * Builds time-series attribution and summary tables for one portfolio against a benchmark scaled
 * to it, using the example data controller. The tests then check that the tables agree with each
 * other. The linked total effect must equal the compounded active return, each parent row must be
 * the sum of its children, a linked asset contribution must equal its Carino-linked daily
 * contributions, and weekly cumulative returns must compound to the return of the whole range. The
 * static analytics are built when the class loads, and the one shared context is built in connect
 * before any test runs.
 */
package com.teltavo.ati.table.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.AllocationEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.InteractionEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ItfEffect;
import com.teltavo.ati.analytics.performanceattribution.PortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.SelectionEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.TotalEffectAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.CumulativeReturnReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Time-series tables of 'Portfolio Example' against 'market.Sample Benchmark' over the task results
 * stored in the demo database that scripts/setup-db.sh sets up (tasks-returns-pa.sql and
 * tasks-risk-analysis.sql).
 */
class StoredTaskResultTablesTest {
	/**
	 * The same name keys the holdings, the benchmark scaling, the reference-value lookup and the
	 * portfolioId context parameter.
	 */
	private static final String PORTFOLIO = "Portfolio Example";
	private static final PortfolioHoldings HOLDINGS = new PortfolioHoldings(PORTFOLIO);
	/**
	 * The benchmark is scaled to this portfolio, and its return below is divided by the same
	 * portfolio reference value.
	 */
	private static final AssetDoubleAnalytic BENCHMARK = AnalyticsUtils.getBenchmarkScaledToPortfolio(PORTFOLIO, "market.Sample Benchmark");
	/**
	 * Both returns use the portfolio's reference value as the denominator, so the portfolio and
	 * the benchmark are measured on one base.
	 */
	private static final SummaryDoubleAnalytic PORTFOLIO_RETURN = relativeReturn(HOLDINGS);
	private static final SummaryDoubleAnalytic BENCHMARK_RETURN = relativeReturn(BENCHMARK);
	/**
	 * It is assigned once in connect and then read by every test.
	 */
	private static TimeSeriesContext context;

	@BeforeAll
	static void connect() {
		// The context uses base currency USD, the named price, exchange-rate and description
		// attributes, and gross asset returns.
		context = new TimeSeriesContext(ExampleUtil.getDataController(), "USD", "market.Price", "Exchange Rate", "market.Description",
				AssetReturnStrategy.GROSS_RETURN);
		context.setParameter("portfolioId", PORTFOLIO);
	}

	/**
	 * Divides the weighted total of base-currency asset returns by the portfolio's reference
	 * value; for example, a weighted total of 5,000 on a reference value of 1,000,000 gives 0.005.
	 */
	private static SummaryDoubleAnalytic relativeReturn(AssetDoubleAnalytic holdings) {
		return new ScalarOperator(new WeightedTotalValueAnalytic(holdings, new AssetBaseCurrencyReturn()),
				new PortfolioReferenceValue(new PortfolioLookup(PORTFOLIO)), ArithmeticOperator.DIVIDE);
	}

	/**
	 * Trading days come from the named factor risk model, and start and end are parsed as ISO
	 * dates. Callers mutate the returned object later, so each call builds a new one.
	 */
	private static ReportTsParameters days(Frequency frequency, String start, String end) {
		ReportTsParameters parameters = new ReportTsParameters(frequency);
		parameters.setTradingDayElementId("US2TeltavoMH");
		parameters.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
		parameters.setStartDate(new LocalDate(start));
		parameters.setEndDate(new LocalDate(end));
		return parameters;
	}

	/** Sectors, industry groups and industries of GICS, as the programs attribute. */
	private static PATableConfiguration gics(TSReturnsPAColumn... columns) {
		// One lookup is shared by the three levels selected below.
		ClassificationAnalytic gics = new ClassificationLookup("GICS");
		// The combinations are nested so that sectors sit above industry groups and industry
		// groups above industries under the root.
		return new PATableConfiguration(new CombineClassifications(new CombineClassifications(new SelectClassificationLevel(gics, "Sectors"),
				new SelectClassificationLevel(gics, "Industry Groups")), new SelectClassificationLevel(gics, "Industries")), true,
				Lists.newArrayList(columns));
	}

	/**
	 * One CarinoLinker, fed with the portfolio and benchmark returns and the given portfolio type,
	 * serves both as the column's reducer and as its linker.
	 */
	private static TSReturnsPAColumn linked(ReturnBasedPAAnalytic analytic, PortfolioType type) {
		CarinoLinker linker = new CarinoLinker(PORTFOLIO_RETURN, BENCHMARK_RETURN, type);
		return new TSReturnsPAColumn("linked", analytic, null, new CarinoLinkerReducer(linker), linker);
	}

	/**
	 * Compounds one column over all rows: it multiplies the values of (1 + r) and subtracts 1, so
	 * 0.01 and 0.02 give 1.01 * 1.02 - 1 = 0.0302. Every value in the column must be a non-null
	 * Double, or unboxing fails.
	 */
	private static double compounded(TimeSeriesSummaryTable table, int column) {
		double growth = 1;
		for (TimeSeriesRowKey<Object> key : table.getRowKeys()) {
			growth *= 1 + (Double) table.getRow(key).getValue(column);
		}
		return growth - 1;
	}

	@Test
	void linkedTotalEffectIsTheLinkedActiveReturn() throws Exception {
		// The total effect is built from selection, interaction and one allocation effect for each
		// classification level.
		List<ItfEffect> effects = Lists.newArrayList(new SelectionEffectAnalytic(HOLDINGS, BENCHMARK), new InteractionEffectAnalytic(HOLDINGS, BENCHMARK));
		for (String level : new String[] { "Sectors", "Industry Groups", "Industries" }) {
			effects.add(new AllocationEffectAnalytic(HOLDINGS, BENCHMARK, level));
		}
		// ENTIRE frequency gives a single period over the range, in which the daily effects are
		// linked.
		TimeSeriesReturnsPATable attribution = TableFactory.createTimeSeriesReturnsPATable(
				gics(linked(new TotalEffectAnalytic(HOLDINGS, BENCHMARK, effects), PortfolioType.ACTIVE)), context,
				days(Frequency.ENTIRE, "2009-05-31", "2009-06-30"), false);
		// This table has the portfolio return in column 0 and the benchmark return in column 1,
		// one row per day.
		TimeSeriesSummaryTable daily = TableFactory.createTimeSeriesSummaryTable(new TSSummaryTableConfiguration(Lists.newArrayList(
				new TSSummaryAnalyticColumn<Double>("portfolio", PORTFOLIO_RETURN), new TSSummaryAnalyticColumn<Double>("benchmark", BENCHMARK_RETURN))),
				context, days(Frequency.DAILY, "2009-05-31", "2009-06-30"), false);

		SinglePeriod range = attribution.getTimeSeriesPeriodData().getPeriods().get(0);
		// The root node's row holds the linked total over all nodes.
		Double total = (Double) attribution.getRow(new TimeSeriesRowKey<>(range, attribution.getAttributionScheme().getRoot())).getValue(0);
		// The linked total effect must equal the compounded portfolio return minus the compounded
		// benchmark return over the same days.
		assertEquals(compounded(daily, 0) - compounded(daily, 1), total, 1e-12);
	}

	@Test
	void nodeContributionIsTheSumOfItsChildren() throws Exception {
		// Unlinked daily contributions, with the portfolio in column 0 and the benchmark in column
		// 1.
		TimeSeriesReturnsPATable attribution = TableFactory.createTimeSeriesReturnsPATable(gics(new TSReturnsPAColumn("portfolio",
				new PortfolioContributionAnalytic(HOLDINGS)), new TSReturnsPAColumn("benchmark", new PortfolioContributionAnalytic(BENCHMARK))),
				context, days(Frequency.DAILY, "2009-05-31", "2009-06-05"), false);
		int parents = 0;
		for (SinglePeriod period : attribution.getTimeSeriesPeriodData().getPeriods()) {
			// A breadth-first walk from the root, done separately for each period.
			List<ClassificationNode> nodes = Lists.newArrayList(attribution.getAttributionScheme().getRoot());
			while (!nodes.isEmpty()) {
				ClassificationNode node = nodes.remove(0);
				// Leaves are skipped; each parent's value in both columns must match the sum of
				// its children's values.
				if (!node.isLeaf()) {
					for (int column = 0; column < 2; column++) {
						double children = 0;
						for (ClassificationNode child : node.getChildren()) {
							children += (Double) attribution.getRow(new TimeSeriesRowKey<>(period, child)).getValue(column);
						}
						assertEquals((Double) attribution.getRow(new TimeSeriesRowKey<>(period, node)).getValue(column), children, 1e-15);
					}
					nodes.addAll(node.getChildren());
					// Parents are counted over all periods, so the expected 5 * 8 stands for five
					// daily periods of eight parents each.
					parents++;
				}
			}
		}
		// per day: Total, 3 sectors and their 4 industry groups (Cash is a leaf)
		assertEquals(5 * 8, parents);
	}

	@Test
	void linkedAssetContributionIsItsDailyContributionsLinked() throws Exception {
		// One parameters object is shared: the linked table is built while it says ENTIRE.
		ReportTsParameters range = days(Frequency.ENTIRE, "2009-05-31", "2009-06-05");
		TSReturnBasedPAAssetTable linked = TableFactory.createTimeSeriesReturnsPAAssetTable(gics(linked(new PortfolioContributionAnalytic(HOLDINGS),
				PortfolioType.MANAGED)), context, range, false);
		// Changing the frequency only after the linked table is built keeps that table as a single
		// period; the daily table below sees DAILY.
		range.setReportingFrequency(Frequency.DAILY);
		TSReturnBasedPAAssetTable daily = TableFactory.createTimeSeriesReturnsPAAssetTable(gics(new TSReturnsPAColumn("daily",
				new PortfolioContributionAnalytic(HOLDINGS))), context, range, false);

		// The portfolio's daily return is the sum of its assets' contributions.
		Map<LocalDate, Double> returns = Maps.newHashMap();
		for (TimeSeriesRowKey<Asset> key : daily.getRowKeys()) {
			// Asset contributions are summed per previous trading day, which gives the portfolio's
			// daily return for each day.
			returns.merge(key.getKeyPeriod().getPreviousTradingDay(), (Double) daily.getRow(key).getValue(0), Double::sum);
		}
		assertEquals(5, returns.size());
		// The linker is built from the daily portfolio returns computed above.
		CarinoLogLinker carino = new CarinoLogLinker(returns, null);
		SinglePeriod entire = linked.getTimeSeriesPeriodData().getPeriods().get(0);
		// For each asset, the expected value is the sum over days of its daily contribution scaled
		// by Carino with the same MANAGED type used in the linked column.
		for (Asset asset : linked.getAssetsInEntirePeriod()) {
			double expected = 0;
			for (SinglePeriod day : daily.getTimeSeriesPeriodData().getPeriods()) {
				expected += carino.linkPeriodValue(day.getPreviousTradingDay(), PortfolioType.MANAGED,
						(Double) daily.getRow(new TimeSeriesRowKey<>(day, asset)).getValue(0));
			}
			// The asset symbol is the failure message, so a mismatch names the asset.
			assertEquals(expected, (Double) linked.getRow(new TimeSeriesRowKey<>(entire, asset)).getValue(0), 1e-15, asset.getSymbol());
		}
		// Neither table may have recorded an evaluation exception.
		assertTrue(linked.getExceptions().isEmpty() && daily.getExceptions().isEmpty());
	}

	@Test
	void weeklySubPeriodReturnsCompoundToTheCumulativeReturn() throws Exception {
		ReportTsParameters range = days(Frequency.WEEKLY, "2009-05-29", "2009-06-29");
		// CumulativeReturnReducer compounds the daily returns inside each weekly period.
		TimeSeriesSummaryTable weekly = TableFactory.createTimeSeriesSummaryTable(new TSSummaryTableConfiguration(Lists.newArrayList(
				new TSSummaryAnalyticColumn<Double>("week", PORTFOLIO_RETURN, null, new CumulativeReturnReducer()))), context, range, false);
		// The frequency is switched after the weekly table is built, so this second table covers
		// the whole range as one period.
		range.setReportingFrequency(Frequency.ENTIRE);
		TimeSeriesSummaryTable entire = TableFactory.createTimeSeriesSummaryTable(new TSSummaryTableConfiguration(Lists.newArrayList(
				new TSSummaryAnalyticColumn<Double>("entire", PORTFOLIO_RETURN, null, new CumulativeReturnReducer()))), context, range, false);

		assertEquals(5, weekly.getRowKeys().size());
		// Compounding the five weekly results must reproduce the cumulative return of the whole
		// range.
		assertEquals(compounded(entire, 0), compounded(weekly, 0), 1e-15);
	}
}
