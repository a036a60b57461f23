/*
 * Builds a tree-shaped performance attribution table whose rows are (sub-period, composite asset
 * key) pairs, with one Double per configured column. evaluateAll builds a ResultDictionary of the
 * analytics the columns and their linkers need. It then walks each report sub-period day by day,
 * letting one evaluator per column collect values and reduce them at the period's end. Daily
 * contexts are filled through populateCompositeEvaluationContext, which receives assetByPath;
 * setAssetMapping later uses that same map to turn each result's path string into a row key. No
 * merged scheme is precomputed here, and a row holds only the columns that produced a value for
 * its path.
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
import com.teltavo.model.task.CompositeAssetDataKey;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * The asset time series PA table.
 * 
 */
public class TSReturnPAClassifiedAssetTable
        extends AbstractTable<TimeSeriesRowKey<CompositeAssetDataKey>, TSReturnsPAColumn> {

    private static final Logger LOG = Logger.getLogger(TSReturnPAClassifiedAssetTable.class);

    private final PATableConfiguration config;
    /**
     * Row data keyed by sub-period and composite key, kept in insertion order so rows follow the
     * report's sub-period order.
     */
    private final Map<TimeSeriesRowKey<CompositeAssetDataKey>, Map<TSReturnsPAColumn, Double>> colValues = Maps.newLinkedHashMap();
    private final TimeSeriesContext context;
    private final TimeSeriesTableHelper tableHelper;
    /**
     * Path string to composite key; this class only reads it and hands it to
     * populateCompositeEvaluationContext on every sampled day.
     */
    private final Map<String, CompositeAssetDataKey> assetByPath = Maps.newHashMap();

    public TSReturnPAClassifiedAssetTable(final PATableConfiguration config, final TimeSeriesContext context, final ReportTsParameters tsReportParams,
            final PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());
        this.config = config;
        this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
        Preconditions.checkNotNull(context, "Context cannot be null");
        this.context = context;
    }

    @Override
    public Table.Row<TimeSeriesRowKey<CompositeAssetDataKey>> getRow(final TimeSeriesRowKey<CompositeAssetDataKey> key) {
        final List<TSReturnsPAColumn> columns = getColumns();
        // One cell per column in getColumns() order; a missing row, or a column with no value,
        // gives null.
        final List<Object> colValues = Lists.newArrayListWithCapacity(columns.size());
        final Map<TSReturnsPAColumn, Double> columnValues = this.colValues.get(key);
        for (final TSReturnsPAColumn col : columns) {
            Double val = null;
            if (columnValues != null) {
                val = columnValues.get(col);
            }
            colValues.add(val);
        }

        // The label is computed from the key object's toString.
        return new DefaultRow<TimeSeriesRowKey<CompositeAssetDataKey>>(key, rowKey -> rowKey.getKeyObject().toString(), colValues);
    }

    @Override
    public Set<TimeSeriesRowKey<CompositeAssetDataKey>> getRowKeys() {
        // Live key view of colValues, not a copy.
        return colValues.keySet();
    }

    @Override
    public boolean isTreeTable() {
        return true;
    }

    /**
     * @return all Assets in the entire period.
     */
    public Set<CompositeAssetDataKey> getAssetsInEntirePeriod() {
        final Set<CompositeAssetDataKey> assets = Sets.newHashSet();
        // Copies the path map's values into a fresh set; two paths mapping to equal keys collapse
        // into one entry.
        for (final CompositeAssetDataKey periodAsset : this.assetByPath.values()) {
            assets.add(periodAsset);
        }

        return assets;
    }

    /**
     * @return the TimeSeriesPeriodData that was used to construct this table.
     */
    public TimeSeriesPeriodData getTimeSeriesPeriodData() {
        return this.tableHelper.getReportPeriods();
    }

    public void evaluateAll() throws InterruptedException {
        evaluateAll(null);
    }

    /**
     * Used to evaluate the table one sample period at a time.
     */
    @Override
    protected void evaluateAll(final EvaluationContext ec) throws InterruptedException {
        // No report sub-periods means no evaluation and an empty table.
        if (this.tableHelper.getNoOfReportSubPeriods() == 0) {
            return;
        }
        LOG.info("start evaluating table");
        ResultDictionary resultDictionary = buildResultDictionary();

        // Carried across sub-periods so the helper resumes sampling where the previous period
        // stopped.
        int dayIndex = 0;
        final List<TSReturnPAColumnEvaluator> columnEvaluators = buildColumnEvaluators();

        // Shared by every sub-period so each final reduce can read the results of earlier ones.
        final Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues = Maps.newHashMap();
        this.tableHelper.initializeLinkers(resultDictionary, getColumns(), this.exceptions);

        for (SinglePeriod period : this.tableHelper.getReportSubPeriods()) {
            this.tableHelper.checkTableEvaluationInterruppted();

            final List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = this.tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);
            evaluateSubPeriod(period, datesInCurrentPeriod, periodValues, columnEvaluators, resultDictionary);
        }
        LOG.info("done evaluating table");
    }

    private void evaluateSubPeriod(final SinglePeriod period, final List<LocalDate> datesInPeriod,
            final Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues, final List<TSReturnPAColumnEvaluator> columnEvals,
            ResultDictionary resultDictionary) throws InterruptedException {

        // Data structure for holding column values
        final Map<TSReturnsPAColumn, Map<String, Double>> columnValues = Maps.newHashMap();
        // Registered before it is filled, so the final reduce also finds the current period in
        // periodValues.
        periodValues.put(period, columnValues);

        for (final TSReturnPAColumnEvaluator col : columnEvals) {
            // Reset with this period's dates before any day is evaluated.
            col.resetReducer(datesInPeriod);
        }
        // Evaluate each date within the period range
        for (final LocalDate date : datesInPeriod) {
            this.tableHelper.checkTableEvaluationInterruppted();
            EvaluationContext eval = updatePeriodContext(date, period, resultDictionary);
            for (final TSReturnPAColumnEvaluator col : columnEvals) {
                try {
                    // A new holder on each call keeps evaluators from sharing holder state.
                    col.evaluateOneDay(date, eval, createPerfAttHolder(), this.tableHelper.getSampleFrequency());
                } catch (EvaluationException e) {
                    e.setColumn(col.getColumn());
                    this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, col.getColumn()));
                } catch (Exception e) {
                    this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, col.getColumn()));
                }
            }
        }

        // Length of the sub-period in years, from the sample frequency and the number of sampled
        // dates.
        double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(this.tableHelper.getSampleFrequency(), datesInPeriod.size());
        for (final TSReturnPAColumnEvaluator columnEval : columnEvals) {
            try {
                columnEval.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
            } catch (EvaluationException e) {
                e.setColumn(columnEval.getColumn());
                this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, columnEval.getColumn()));
            } catch (Exception e) {
                // Other failures in the final reduce are dated at the period's previous trading
                // day.
                this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period.getPreviousTradingDay(), period, columnEval
                        .getColumn()));
            }
        }
        // Called only after all columns have reduced, so columnValues is complete.
        setAssetMapping(period, columnValues);
    }

    private ReturnsPAHolder createPerfAttHolder() {
        return new ReturnsPAHolder(this.config.getClassification(), this.config.isWithMultiCurrency());
    }

    private ResultDictionary buildResultDictionary() {
        final Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        // Linker analytics are merged in so one dictionary serves both columns and linkers.
        requestedAnalytics.addAll(getRequiredLinkerAnalytics());
        final ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(this.context, this.tableHelper.getTsReportParams(),
                this.tableHelper.getSamplePeriods());
        resultDictBuilder.findMatchesAtAssetLevel(requestedAnalytics, createPerfAttHolder());
        return resultDictBuilder.findMatches(new AttributionSchemeAnalytic(this.config.getClassification()), createPerfAttHolder()).build(true);
    }

    private EvaluationContext updatePeriodContext(final LocalDate date, final SinglePeriod period, final ResultDictionary resultDictionary) {
        EvaluationContext eval = new EvaluationContext(this.context.getPointInTimeContext(date), this.tableHelper.getPriceChecker());
        // Results are loaded through the composite variant, which is handed assetByPath.
        resultDictionary.populateCompositeEvaluationContext(eval, date, this.assetByPath);
        return eval;
    }

    /**
     * 
     * @return list of portfolio column evaluators to merge results across report sample periods.
     */
    private List<TSReturnPAColumnEvaluator> buildColumnEvaluators() {
        List<TSReturnPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
        for (TSReturnsPAColumn col : getColumns()) {
            evaluators.add(new TSReturnPAColumnEvaluator(col));
        }
        return evaluators;
    }

    /**
     * Gets the set of analytics needed to calculate all available linkers.
     * 
     * @return the analytics required by the column linkers
     */
    private Set<Analytic<?, ?>> getRequiredLinkerAnalytics() {
        final Set<Analytic<?, ?>> analytics = Sets.newHashSet();
        for (TSReturnsPAColumn col : getColumns()) {
            if (col.getLinker() != null) {
                for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics()) {
                    ResultDictionary.addSetOfRequestedAnalytics(a, analytics);
                }
            }
        }
        return analytics;
    }

    private void setAssetMapping(final SinglePeriod period, final Map<TSReturnsPAColumn, Map<String, Double>> columnValues) {
        for (Map.Entry<TSReturnsPAColumn, Map<String, Double>> entry : columnValues.entrySet()) {
            final TSReturnsPAColumn column = entry.getKey();

            for (Map.Entry<String, Double> assetValues : entry.getValue().entrySet()) {
                // Result keys are path strings, resolved to row keys through assetByPath.
                final CompositeAssetDataKey asset = this.assetByPath.get(assetValues.getKey());
                TimeSeriesRowKey<CompositeAssetDataKey> rowKey = new TimeSeriesRowKey<CompositeAssetDataKey>(period, asset);
                Double value = assetValues.getValue();
                // Rows are merged across columns: the first column to report a path creates the
                // row map and later ones add to it. A column that never reports that path leaves
                // no entry, so getRow shows null. A later column joins the existing map only when
                // its new row key equals the stored one.
                Map<TSReturnsPAColumn, Double> values = this.colValues.get(rowKey);
                if (values == null) {
                    values = Maps.newHashMap();
                    this.colValues.put(rowKey, values);
                }
                values.put(column, value);
            }
        }
    }

}
