/*
 * Builds a table of factor-based performance attribution in which each row is one asset in one
 * report sub-period and each column is a TSFactorPAColumn value. evaluateAll first gathers every
 * analytic the columns and their linkers need into a ResultDictionary and creates one evaluator
 * per column. It then walks the report sub-periods in order. Within each sub-period it feeds each
 * sampled date to every evaluator and then asks each evaluator for a final per-asset result. Those
 * results are keyed by asset symbol, matched to the data controller's assets, and stored in
 * colValues, which getRow and getRowKeys read.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskfactor.RiskDecompSchemeAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.ati.table.Table;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * The Class TSFactorBasedPAAssetTable.
 */
public class TSFactorBasedPAAssetTable extends AbstractTable<TimeSeriesRowKey<Asset>, TSFactorPAColumn> {
	/**
	 * Orders row keys by the start of their period, then by asset.
	 */
	public static final Comparator<TimeSeriesRowKey<Asset>> ASSET_ROW_KEY_COMPARATOR = new Comparator<TimeSeriesRowKey<Asset>>() {
		@Override
		public int compare(TimeSeriesRowKey<Asset> k1, TimeSeriesRowKey<Asset> k2) {
			// Rows are ordered by period start first, and by the assets' own ordering when two
			// keys share a start date.
			int t = k1.getKeyPeriod().getStartOfPeriod().compareTo(k2.getKeyPeriod().getStartOfPeriod());
			return t != 0 ? t : k1.getKeyObject().compareTo(k2.getKeyObject());
		}
	};

	private static final Logger LOG = Logger.getLogger(TSFactorBasedPAAssetTable.class);

	private final TSFactorBasedPADecomConfiguration config;
	/**
	 * The linked map keeps insertion order, so rows come out grouped by sub-period in evaluation
	 * order. Within one sub-period the order follows iteration of a HashSet and is not sorted.
	 */
	private final Map<TimeSeriesRowKey<Asset>, Map<TSFactorPAColumn, Double>> colValues = Maps.newLinkedHashMap();

	private final TimeSeriesContext context;
	/**
	 * Each period maps to the assets that had at least one column value in it. It is filled only
	 * by setAssetMapping.
	 */
	private final Map<SinglePeriod, Set<Asset>> assetsByPeriod = Maps.newHashMap();
	private final Set<Asset> portfolioAssetInWholePeriod = Sets.newHashSet();

	private final TimeSeriesTableHelper tableHelper;
	private final Set<Asset> benchmarkAssetInWholePeriod = Sets.newHashSet();

	/**
	 * Instantiates a new factor based pa TSFactorBasedPAAssetTable.
	 * 
	 * @param config the config
	 * @param context the context
	 * @param tsReportParams the ts report params
	 * @param priceChecker the price checker
	 * @throws TimeSeriesException the time series exception
	 */
	public TSFactorBasedPAAssetTable(TSFactorBasedPADecomConfiguration config, TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException {
		super(config.getColumns());
		this.config = config;
		this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
		Preconditions.checkNotNull(context, "Context cannot be null");

		this.context = context;
	}

	@Override
	public Table.Row<TimeSeriesRowKey<Asset>> getRow(TimeSeriesRowKey<Asset> r) {
		// fill values
		List<Object> colValues = Lists.newArrayList();
		// A key with no stored values still yields a row with one null per column. For example,
		// three columns give [null, null, null].
		Map<TSFactorPAColumn, Double> columnValues = this.colValues.get(r);
		for (TSFactorPAColumn col : getColumns()) {
			Double val = null;
			if (columnValues != null) {
				val = columnValues.get(col);
			}
			colValues.add(val);
		}

		Asset node = r.getKeyObject();
		// The row label is the asset symbol, so the key object must be non-null.
		return new DefaultRow<TimeSeriesRowKey<Asset>>(r, node.getSymbol(), colValues);
	}

	@Override
	public boolean isTreeTable() {
		return false;
	}

	@Override
	public Set<TimeSeriesRowKey<Asset>> getRowKeys() {
		// This returns the live key view of colValues, so it grows as evaluation adds rows.
		return colValues.keySet();
	}

	/**
	 * Gets the assets belonging to a specific report period.
	 * 
	 * @param pd the report period
	 * 
	 * @return the assets
	 */
	public Set<Asset> getAssets(SinglePeriod pd) {
		// A known period gets a read-only view. An unknown or empty period gets a new, empty,
		// modifiable set.
		return assetsByPeriod.containsKey(pd) ? Collections.unmodifiableSet(assetsByPeriod.get(pd)) : new HashSet<Asset>();
	}

	/**
	 * Gets the set of assets that belong to the entire reporting period.
	 * 
	 * @return the assets in entire period
	 */
	public Set<Asset> getAssetsInEntirePeriod() {
		// Takes the union over all periods, so an asset seen in several periods appears once.
		Set<Asset> assets = Sets.newHashSet();
		for (Set<Asset> periodAsset : this.assetsByPeriod.values()) {
			assets.addAll(periodAsset);
		}

		return assets;
	}

	/**
	 * Gets the time series period data.
	 * 
	 * @return the TimeSeriesPeriodData
	 */
	public TimeSeriesPeriodData getTimeSeriesPeriodData() {
		return this.tableHelper.getReportPeriods();
	}

	@Override
	protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
		// With no sub-periods nothing is evaluated and the table stays empty.
		if (tableHelper.getNoOfReportSubPeriods() == 0)
			return;
		LOG.info("start evaluating table");

		ResultDictionary resultDictionary = buildResultDictionary();
		List<TSFactorPAColumnEvaluator> columnEvaluators = buildColumnEvaluators();

		int dayIndex = 0;
		// This map is shared across all sub-periods and handed to each final reduce. That lets an
		// evaluator see the results of earlier periods.
		Map<SinglePeriod, Map<TSFactorPAColumn, Map<String, Double>>> periodValues = Maps.newHashMap(); // key is period, value is all columns
																										// in that period

		tableHelper.initializeLinkers(resultDictionary, getColumns(), exceptions);

		for (final SinglePeriod period : tableHelper.getReportSubPeriods()) {
			tableHelper.checkTableEvaluationInterruppted();
			
			final List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
			// The helper fills this period's dates and returns the index to resume from. The scan
			// of trading days therefore carries on from period to period instead of restarting.
			dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);
			evaluateSubPeriod(period, datesInCurrentPeriod, periodValues, columnEvaluators, resultDictionary);
		}
		LOG.info("done evaluating table");
	}

	private void evaluateSubPeriod(SinglePeriod period,
			List<LocalDate> datesInCurrentPeriod, Map<SinglePeriod, Map<TSFactorPAColumn, Map<String, Double>>> periodValues,
			List<TSFactorPAColumnEvaluator> columnEvaluators,
			ResultDictionary resultDictionary) throws InterruptedException {
		EvaluationContext eval;
		Map<TSFactorPAColumn, Map<String, Double>> columnValues = Maps.newHashMap();
		// The period's map is registered before evaluation, so it is already present in
		// periodValues when finalReduceAndAccumlate runs.
		periodValues.put(period, columnValues);
		for (TSFactorPAColumnEvaluator col : columnEvaluators) {
			// Each reducer is reset with the new period's dates before any day is fed, so state
			// from the previous period is not reused.
			col.resetReducer(datesInCurrentPeriod);
		}

		for (LocalDate date : datesInCurrentPeriod) {
			tableHelper.checkTableEvaluationInterruppted();
			
			// Each date gets its own EvaluationContext, built from the point-in-time context for
			// that date and filled from the result dictionary.
			eval = updatePeriodContext(date, period, resultDictionary);
			for (TSFactorPAColumnEvaluator columnEval : columnEvaluators) {
				try {
					// Every column and day gets a fresh FactorPAHolder built from the
					// configuration.
					columnEval.evaluateOneDay(date, eval, createPerfAttHolder(), tableHelper.getSampleFrequency());
				} catch (EvaluationException e) {
					// The failure is tagged with its column and recorded with the period, but not
					// the date. Evaluation then continues with the remaining columns and days.
					e.setColumn(columnEval.getColumn());
					exceptions.add(new TimeSeriesEvaluationException(e, context, period, columnEval.getColumn()));
				} catch (Exception e) {
					// Other failures are recorded with the failing date as well, and the loop
					// continues.
					exceptions.add(new TimeSeriesEvaluationException(e, context, date, period, columnEval.getColumn()));
				}
			}
		}

		// The window length comes from the sample frequency and the number of sampled dates in
		// this period.
		double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(), datesInCurrentPeriod.size());

		for (TSFactorPAColumnEvaluator columnEval : columnEvaluators) {
			try {
				columnEval.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
			} catch (EvaluationException e) {
				e.setColumn(columnEval.getColumn());
				exceptions.add(new TimeSeriesEvaluationException(e, context, period, columnEval.getColumn()));
			} catch (Exception e) {
				// No single date applies at the final step, so the period's previous trading day
				// is recorded in its place.
				exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period, columnEval.getColumn()));
			}
		}
		// Rows for this period are created only after every column has finished reducing.
		setAssetMapping(period, columnValues);
	}

	private EvaluationContext updatePeriodContext(LocalDate date, SinglePeriod period, ResultDictionary resultDictionary) {
		EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tableHelper.getPriceChecker());
		resultDictionary.populateEvaluationContext(eval, date, true);
		return eval;
	}

	private FactorPAHolder createPerfAttHolder() {
		return new FactorPAHolder(config.getFactorRiskModel(), config.getFocus(), config.getClassificationScheme(), config.getClassification(),
				config.isComputeMarketTiming(), config.getMarketPortfolioId(), config.getSectorLevel());
	}

	private ResultDictionary buildResultDictionary() {
		Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
		// Analytics that the linkers require are requested alongside the columns' own analytics.
		// Without them the linkers would have no results to draw on.
		requestedAnalytics.addAll(getRequiredLinkerAnalytics());

		ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(context, tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());
		resultDictBuilder.findMatchesAtAssetLevel(requestedAnalytics, createPerfAttHolder());
		// The risk decomposition scheme analytic is always matched in addition to the asset-level
		// analytics.
		return resultDictBuilder.findMatches(new RiskDecompSchemeAnalytic(), createPerfAttHolder()).build(true);
	}

	/**
	 * Evaluate all.
	 * 
	 * @throws InterruptedException
	 */
	public void evaluateAll() throws InterruptedException {
		// The evaluation context argument is not read by evaluateAll(EvaluationContext), so null
		// is passed.
		evaluateAll(null);
	}

	/**
	 * Returns portfolio assets that appear in whole period.
	 * 
	 * @return Set
	 * 
	 */
	public Set<Asset> getPortfolioAssetInWholePeriod() {
		// Returns an immutable copy, so later changes to the field do not show through.
		return ImmutableSet.copyOf(portfolioAssetInWholePeriod);
	}

	/**
	 * Returns benchmark assets that appear in whole period.
	 * 
	 * @return Set
	 * 
	 */
	public Set<Asset> getBenchmarkAssetInWholePeriod() {
		return ImmutableSet.copyOf(benchmarkAssetInWholePeriod);
	}

	private Set<Analytic<?, ?>> getRequiredLinkerAnalytics() {
		Set<Analytic<?, ?>> analytics = Sets.newHashSet();
		for (TSFactorPAColumn col : getColumns()) {
			// Columns without a linker add nothing.
			if (col.getLinker() != null) {
				for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics()) {
					ResultDictionary.addSetOfRequestedAnalytics(a, analytics);
				}
			}
		}
		return analytics;
	}

	private void setAssetMapping(SinglePeriod period, Map<TSFactorPAColumn, Map<String, Double>> columnValues) {
		// A period with no column results gets no row and no entry in assetsByPeriod.
		if (columnValues.isEmpty())
			return;
		Set<Asset> assetInPeriod = assetsByPeriod.get(period);
		if (assetInPeriod == null) {
			assetInPeriod = Sets.newHashSet();
			assetsByPeriod.put(period, assetInPeriod);
		}

		IDataController dc = context.getController();
		// The symbol-to-asset lookup is rebuilt from the controller's asset set on every call. If
		// two assets share a symbol, the later one in sorted order wins.
		SortedSet<Asset> allAssets = dc.getAssetSet();
		Map<String, Asset> assetMap = Maps.newHashMap();
		for (Asset asset : allAssets) {
			assetMap.put(asset.getSymbol(), asset);
		}

		String assetName;
		// find the assets appeared in this period
		for (Map.Entry<TSFactorPAColumn, Map<String, Double>> entry : columnValues.entrySet()) {
			for (String asset : entry.getValue().keySet()) {
				assetName = asset;
				Asset a = assetMap.get(assetName);
				// Symbols with no matching asset in the controller get no row.
				if (a != null) {
					assetInPeriod.add(a);
				}
			}
		}

		// init the column value
		for (Asset asset : assetInPeriod) {
			assetName = asset.getSymbol();
			TimeSeriesRowKey<Asset> rowKey = new TimeSeriesRowKey<Asset>(period, asset);
			Map<TSFactorPAColumn, Double> values = Maps.newHashMap();

			for (Map.Entry<TSFactorPAColumn, Map<String, Double>> entry : columnValues.entrySet()) {
				// A column with no value for this symbol stores null. For example, with column A =
				// {"X": 1.0} and column B = {"Y": 2.0}, row X gets A = 1.0, B = null, and row Y
				// gets A = null, B = 2.0.
				values.put(entry.getKey(), entry.getValue().get(assetName));
			}
			// An existing row for the same period and asset is replaced.
			colValues.put(rowKey, values);
		}
	}

	private List<TSFactorPAColumnEvaluator> buildColumnEvaluators() {
		// There is one evaluator per column, in column order. Failures are therefore reported per
		// column.
		List<TSFactorPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
		for (TSFactorPAColumn col : getColumns()) {
			evaluators.add(new TSFactorPAColumnEvaluator(col));
		}
		return evaluators;
	}
}
