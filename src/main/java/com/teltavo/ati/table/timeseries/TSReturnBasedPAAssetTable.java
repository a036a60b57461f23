/*
 * Builds a tree-shaped performance attribution table whose rows are (sub-period, asset) pairs and
 * whose cells hold one Double per configured column. evaluateAll first gathers the needed
 * analytics into a ResultDictionary and evaluates the merged classification scheme once, on the
 * last sub-period. It then walks each report sub-period day by day, feeding one evaluator per
 * column, and reduces their results at the end of that sub-period. setAssetMapping turns the
 * per-column symbol-to-value maps into rows stored in colValues, which getRow and getRowKeys read.
 * Evaluation failures go into the inherited exceptions list instead of stopping the run, so a
 * table can be partly filled.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.performanceattribution.AttributionSchemeAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationScheme;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TSReturnBasedPAAssetTable extends AbstractTable<TimeSeriesRowKey<Asset>, TSReturnsPAColumn> {

    private static final Logger LOG = Logger.getLogger(TSReturnBasedPAAssetTable.class);

    private final PATableConfiguration config;
    /**
     * Row data keyed by sub-period and asset; the linked map keeps rows in the order
     * setAssetMapping inserts them, so sub-periods appear in report order.
     */
    private final Map<TimeSeriesRowKey<Asset>, Map<TSReturnsPAColumn, Double>> colValues = Maps.newLinkedHashMap();
    private final TimeSeriesContext context;
    /**
     * Assets seen in each sub-period; a period's set is created on first use and then reused, so
     * it only grows.
     */
    private final Map<SinglePeriod, Set<Asset>> assetsByPeriod = Maps.newHashMap();
    private final Set<Asset> portfolioAssetInWholePeriod = Sets.newHashSet();
    private final TimeSeriesTableHelper tableHelper;
    /**
     * Stays null until updateCombinedScheme succeeds; a failed evaluation leaves the previous
     * value in place.
     */
    private ClassificationScheme mergedRiskFactorDecompScheme = null; // cached risk factor decomposition scheme
    private final Set<Asset> benchmarkAssetInWholePeriod = Sets.newHashSet();

    public TSReturnBasedPAAssetTable(final PATableConfiguration config, final TimeSeriesContext context, final ReportTsParameters tsReportParams,
            final PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());
        this.config = config;
        this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
        Preconditions.checkNotNull(context, "Context cannot be null");
        this.context = context;
    }

    @Override
    public Table.Row<TimeSeriesRowKey<Asset>> getRow(final TimeSeriesRowKey<Asset> key) {
        // One slot per column in getColumns() order; a key with no stored row, or a column absent
        // from its row, yields a null cell rather than an error.
        final List<Object> colValues = Lists.newArrayList();
        final Map<TSReturnsPAColumn, Double> columnValues = this.colValues.get(key);
        for (final TSReturnsPAColumn col : getColumns()) {
            Double val = null;
            if (columnValues != null) {
                val = columnValues.get(col);
            }
            colValues.add(val);
        }

        Asset node = key.getKeyObject();
        // The row label is the asset's symbol.
        return new DefaultRow<TimeSeriesRowKey<Asset>>(key, node.getSymbol(), colValues);
    }

    @Override
    public Set<TimeSeriesRowKey<Asset>> getRowKeys() {
        // Returns the live key view of colValues, not a copy, so it reflects rows added by later
        // evaluation.
        return colValues.keySet();
    }

    @Override
    public boolean isTreeTable() {
        return true;
    }

    /**
     * @return all Assets in the entire period.
     */
    public Set<Asset> getAssetsInEntirePeriod() {
        // Unions every sub-period's set into a fresh mutable set; before evaluation the result is
        // empty.
        final Set<Asset> assets = Sets.newHashSet();
        for (final Set<Asset> periodAsset : this.assetsByPeriod.values()) {
            assets.addAll(periodAsset);
        }

        return assets;
    }

    /**
     * @return all assets in the specified period.
     */
    public Set<Asset> getAssets(final SinglePeriod pd) {
        // A known period gets a read-only view of the stored set; an unknown period gets a new
        // empty mutable set that is not linked to the table.
        return this.assetsByPeriod.containsKey(pd) ? Collections.unmodifiableSet(this.assetsByPeriod.get(pd)) : new HashSet<Asset>();
    }

    /**
     * @return the TimeSeriesPeriodData that was used to construct this table.
     */
    public TimeSeriesPeriodData getTimeSeriesPeriodData() {
        return tableHelper.getReportPeriods();
    }

    /**
     * @return name of the merged classification scheme, or null if it has not been evaluated.
     */
    public String getMergedClassificationSchemeName() {
        return this.mergedRiskFactorDecompScheme == null ? null : this.mergedRiskFactorDecompScheme.getName();
    }

    /**
     * Used to evaluate the table one sample period at a time.
     */
    @Override
    protected void evaluateAll(final EvaluationContext ec) throws InterruptedException {
        // With no report sub-periods nothing is evaluated and the table keeps no rows; this guard
        // also keeps precomputeCombinedScheme from asking for index -1.
        if (this.tableHelper.getNoOfReportSubPeriods() == 0) {
            return;
        }
        LOG.info("start evaluating table");
        // build the result map which will hold all intermediate results
        ResultDictionary resultDictionary = buildResultDictionary();

        final AttributionSchemeAnalytic schemeA = new AttributionSchemeAnalytic(this.config.getClassification());
        // Must run after the dictionary is built, because updateScheme reads saved results from
        // it.
        precomputeCombinedScheme(schemeA, resultDictionary);

        final List<TSReturnPAColumnEvaluator> columnEvaluators = buildColumnEvaluators();
        // Sampling position carried across sub-periods: each call starts from the index the
        // previous one returned, so dates are read in one forward pass.
        int dayIndex = 0;

        // Shared by all sub-periods; each finalReduceAndAccumlate call receives it and so can see
        // the values of every earlier sub-period.
        final Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues = Maps.newHashMap();

        // Linkers are set up once, before any sub-period, from the same dictionary and columns,
        // with failures going into exceptions.
        this.tableHelper.initializeLinkers(resultDictionary, getColumns(), this.exceptions);
        for (SinglePeriod period : this.tableHelper.getReportSubPeriods()) {
            this.tableHelper.checkTableEvaluationInterruppted();
            final List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = this.tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);

            evaluateSubPeriod(period, datesInCurrentPeriod, periodValues, columnEvaluators, resultDictionary);
        }
        LOG.info("done evaluating table");
    }

    private void evaluateSubPeriod(final SinglePeriod period, final List<LocalDate> datesInCurrentPeriod,
            final Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues,
            final List<TSReturnPAColumnEvaluator> columnEvaluators, final ResultDictionary resultDictionary) throws InterruptedException {
        // Data structure for holding column values
        final Map<TSReturnsPAColumn, Map<String, Double>> columnValues = Maps.newHashMap();
        // The current period's map is registered before it is filled, so the final reduce step
        // sees it inside periodValues as well as through columnValues.
        periodValues.put(period, columnValues);
        for (final TSReturnPAColumnEvaluator col : columnEvaluators) {
            // Each reducer is reset with this period's dates so that no day from an earlier
            // sub-period enters this period's reduction.
            col.resetReducer(datesInCurrentPeriod);
        }
        for (final LocalDate date : datesInCurrentPeriod) {
            this.tableHelper.checkTableEvaluationInterruppted();
            EvaluationContext eval = updatePeriodContext(date, period, resultDictionary);
            for (final TSReturnPAColumnEvaluator col : columnEvaluators) {
                try {
                    // A fresh ReturnsPAHolder is passed on every call, so no holder is shared
                    // across days or columns.
                    col.evaluateOneDay(date, eval, createPerfAttHolder(), this.tableHelper.getSampleFrequency());
                } catch (EvaluationException e) {
                    e.setColumn(col.getColumn());
                    this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, col.getColumn()));
                } catch (Exception e) {
                    this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, col.getColumn()));
                }
            }
        }

        // Length of this sub-period in years, derived from the sample frequency and the count of
        // sampled dates.
        double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(this.tableHelper.getSampleFrequency(),
                datesInCurrentPeriod.size());
        for (final TSReturnPAColumnEvaluator colEval : columnEvaluators) {
            try {
                colEval.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
            } catch (EvaluationException e) {
                e.setColumn(colEval.getColumn());
                this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, colEval.getColumn()));
            } catch (Exception e) {
                // Other failures in the final reduce are dated at the period's previous trading
                // day, since no single sampled date applies.
                this.exceptions
                        .add(new TimeSeriesEvaluationException(e, this.context, period.getPreviousTradingDay(), period, colEval.getColumn()));
            }
        }
        // Runs after every column has reduced, so columnValues is complete when rows are built.
        setAssetMapping(period, columnValues);
    }

    private EvaluationContext updatePeriodContext(final LocalDate date, final SinglePeriod period, final ResultDictionary resultDictionary) {
        // Each day gets its own point-in-time context, and the dictionary's saved results for that
        // date are copied into it.
        EvaluationContext eval = new EvaluationContext(this.context.getPointInTimeContext(date), this.tableHelper.getPriceChecker());

        // populate evaluation context with the saved results
        resultDictionary.populateEvaluationContext(eval, date, true);
        return eval;
    }

    private ResultDictionary buildResultDictionary() {
        // Analytics requested by the columns plus those the linkers need, so one dictionary serves
        // both.
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        requestedAnalytics.addAll(getRequiredLinkerAnalytics());

        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(this.context, this.tableHelper.getTsReportParams(),
                this.tableHelper.getSamplePeriods());
        // Asset-level matches are registered first, then the attribution scheme analytic, before
        // the dictionary is built.
        resultDictBuilder.findMatchesAtAssetLevel(requestedAnalytics, createPerfAttHolder());
        return resultDictBuilder.findMatches(new AttributionSchemeAnalytic(this.config.getClassification()),
                createPerfAttHolder()).build(true);
    }

    private ReturnsPAHolder createPerfAttHolder() {
        // Each holder carries the configured classification and the multi-currency flag.
        return new ReturnsPAHolder(this.config.getClassification(), this.config.isWithMultiCurrency());
    }

    public void evaluateAll() throws InterruptedException {
        // Entry point that runs evaluation without an outer EvaluationContext.
        evaluateAll(null);
    }

    /**
     * @return set of Assets contained in the portfolios in whole report period.
     */
    public Set<Asset> getPortfolioAssetInWholePeriod() {
        // Immutable snapshot; later changes to the table's set do not show through.
        return ImmutableSet.copyOf(this.portfolioAssetInWholePeriod);
    }

    /**
     * @return set of Assets contained in the benchmarks in whole report period.
     */
    public Set<Asset> getBenchmarkAssetInWholePeriod() {
        return ImmutableSet.copyOf(this.benchmarkAssetInWholePeriod);
    }

    /**
     * Gets the set of analytics needed to calculate all available linkers.
     * 
     * @return the analytics required by the column linkers
     */
    private Set<Analytic<?, ?>> getRequiredLinkerAnalytics() {
        Set<Analytic<?, ?>> analytics = Sets.newHashSet();
        for (TSReturnsPAColumn col : getColumns()) {
            // Columns without a linker add nothing.
            if (col.getLinker() != null) {
                for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics()) {
                    // Each required analytic goes through addSetOfRequestedAnalytics, the same
                    // helper the dictionary uses for requested analytics.
                    ResultDictionary.addSetOfRequestedAnalytics(a, analytics);
                }
            }
        }
        return analytics;
    }

    private void setAssetMapping(final SinglePeriod period, final Map<TSReturnsPAColumn, Map<String, Double>> columnValues) {
        // Map asset and populate the table...
        Set<Asset> assetInPeriod = this.assetsByPeriod.get(period);
        if (assetInPeriod == null) {
            assetInPeriod = Sets.newHashSet();
            this.assetsByPeriod.put(period, assetInPeriod);
        }
        IDataController dc = this.context.getController();
        // Result maps are keyed by symbol, so a symbol-to-Asset index is built from every asset
        // the controller holds; if two assets share a symbol, the later one in sorted order wins.
        SortedSet<Asset> allAssets = dc.getAssetSet();
        Map<String, Asset> assetMap = Maps.newHashMap();
        for (Asset asset : allAssets) {
            assetMap.put(asset.getSymbol(), asset);
        }
        for (Map.Entry<TSReturnsPAColumn, Map<String, Double>> entry : columnValues.entrySet()) {
            for (String assetName : entry.getValue().keySet()) {
                Asset asset = assetMap.get(assetName);
                // Symbols with no matching asset are dropped and get no row.
                if (asset != null) {
                    assetInPeriod.add(asset);
                }
            }
        }
        // now set up the columValues with the asset as the key...
        for (Asset asset : this.assetsByPeriod.get(period)) {
            String assetName = asset.getSymbol();
            TimeSeriesRowKey<Asset> rowKey = new TimeSeriesRowKey<Asset>(period, asset);
            Map<TSReturnsPAColumn, Double> values = Maps.newHashMap();
            for (Map.Entry<TSReturnsPAColumn, Map<String, Double>> entry : columnValues.entrySet()) {
                // A column without a value for this symbol stores null. For example, columns A
                // {X=0.1} and B {Y=0.2} give rows X {A=0.1, B=null} and Y {A=null, B=0.2}.
                values.put(entry.getKey(), entry.getValue().get(assetName));
            }
            this.colValues.put(rowKey, values);
        }
    }

    /**
     * 
     * @return list of portfolio column evaluators to merge results across report sample periods.
     */
    private List<TSReturnPAColumnEvaluator> buildColumnEvaluators() {
        // One evaluator per column, in column order; each keeps its reducer state across the days
        // of a sub-period.
        List<TSReturnPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
        for (TSReturnsPAColumn col : getColumns()) {
            evaluators.add(new TSReturnPAColumnEvaluator(col));
        }
        return evaluators;
    }

    private boolean precomputeCombinedScheme(final AttributionSchemeAnalytic schemeA, final ResultDictionary resultDictionary) {
        // The merged scheme is taken from the last report sub-period; evaluateAll returns early
        // when there are none, so the index is at least 0.
        updateScheme(this.tableHelper.getNoOfReportSubPeriods() - 1, schemeA, resultDictionary);
        return this.mergedRiskFactorDecompScheme != null;
    }

    /**
     * Evaluates the merged scheme in the given context, recording any evaluation failure.
     */
    private void updateCombinedScheme(final SinglePeriod period, final EvaluationContext eval, final AttributionSchemeAnalytic schemeA,
            final ReturnsPAHolder perfatt, final ResultDictionary resultDictionary) {
        try {
            this.mergedRiskFactorDecompScheme = eval.evaluate(schemeA, perfatt);
        } catch (EvaluationException e) {
            // Scheme failures are not tied to any column, so the column is cleared before
            // recording.
            e.setColumn(null);
            this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period));
        }
    }

    /**
     * Evaluates the merged scheme on the previous trading day of the given report sub period.
     */
    private void updateScheme(final int singlePeriodIndex, final AttributionSchemeAnalytic schemeA, final ResultDictionary resultDictionary) {
        SinglePeriod period = this.tableHelper.getReportPeriods().getSinglePeriod(singlePeriodIndex);
        // The scheme is evaluated as of the period's previous trading day, with the dictionary's
        // saved results for that day, in the same way as the daily contexts.
        LocalDate prevTradingDay = period.getPreviousTradingDay();

        EvaluationContext eval = new EvaluationContext(this.context.getPointInTimeContext(prevTradingDay), this.tableHelper.getPriceChecker());
        resultDictionary.populateEvaluationContext(eval, prevTradingDay, true);
        ReturnsPAHolder perfatt = createPerfAttHolder();

        updateCombinedScheme(period, eval, schemeA, perfatt, resultDictionary);
    }

}
