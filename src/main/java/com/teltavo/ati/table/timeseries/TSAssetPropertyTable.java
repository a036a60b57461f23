/*
 * Builds a time-series table of string-valued asset properties, one row per report sub-period and
 * asset. For each sub-period, the trading dates are collected and every column's analytic is
 * evaluated per date against the whole asset universe, each day's result going into that column's
 * evaluator. Columns whose reducer wraps a LastSymbolReducer skip that forward pass and instead
 * walk the dates latest-first until each asset has a non-null value. The evaluators then reduce
 * and accumulate the values into a per-period map, which is turned into rows and a per-period
 * asset set. Failures are added to the exceptions collection and evaluation continues with the
 * next column or date.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.TSAssetPropTableConfiguration;
import com.teltavo.ati.table.TSAssetStringColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.TSLinkerAccumulator;
import com.teltavo.ati.table.timeseries.reducer.LastSymbolReducer;
import com.teltavo.ati.table.timeseries.reducer.PeriodMapDataReducer;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Timeseries Asset Property Table Holds timeseries content for String values on {@link Asset}
 */
public class TSAssetPropertyTable extends AbstractTable<TimeSeriesRowKey<Asset>, TSAssetStringColumn> {

    private static final Logger LOG = Logger.getLogger(TSAssetPropertyTable.class);

    /**
     * Keys go in as each sub-period is finished, so iteration order follows sub-period order; a
     * second row for the same period and asset replaces the first.
     */
    private final Map<TimeSeriesRowKey<Asset>, Map<TSAssetStringColumn, String>> colValues = Maps.newLinkedHashMap(); // don't change the linked default, which is used to keep the rows in order
    private final TimeSeriesContext context;

    /**
     * Filled only by setAssetMapping, one entry per sub-period that produced at least one column
     * value.
     */
    private final Map<SinglePeriod, Set<Asset>> assetsByPeriod;

    private final TimeSeriesTableHelper tableHelper;

    private final Set<Asset> assetUniverse; // asset universe for all periods

    /**
     * The config is used before any check, so it must be non-null; a null context or a null asset
     * universe makes Preconditions throw NullPointerException.
     */
    public TSAssetPropertyTable(TSAssetPropTableConfiguration config, TimeSeriesContext context, ReportTsParameters tsReportParams,
            PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());
        this.assetsByPeriod = Maps.newHashMap();
        this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
        Preconditions.checkNotNull(context, "Context cannot be null");
        this.context = context;

        this.assetUniverse = config.getAssetUniverse();
        Preconditions.checkNotNull(this.assetUniverse, "Asset universe cannot be null");

    }

    /** {@inheritDoc} */
    @Override
    public Table.Row<TimeSeriesRowKey<Asset>> getRow(TimeSeriesRowKey<Asset> key) {
        // Values follow getColumns order; a key with no stored values still gives a row, with a
        // null in every column, labelled by the asset's symbol.
        List<Object> colValues = Lists.newArrayList();
        Map<TSAssetStringColumn, String> columnValues = this.colValues.get(key);
        for (TSAssetStringColumn col : this.getColumns()) {
            String val = null;
            if (columnValues != null) {
                val = columnValues.get(col);
            }
            colValues.add(val);
        }
        Asset node = key.getKeyObject();

        return new DefaultRow<TimeSeriesRowKey<Asset>>(key, node.getSymbol(), colValues);
    }

    /** {@inheritDoc} */
    @Override
    public Set<TimeSeriesRowKey<Asset>> getRowKeys() {
        // Returns the map's live key set, so rows added by a later evaluation show up in it.
        return colValues.keySet();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isTreeTable() {
        return false;
    }

    public Set<Asset> getAssets(SinglePeriod pd) {
        // A known period gives a read-only view of its stored set; an unknown period gives a new,
        // empty, modifiable set.
        return this.assetsByPeriod.containsKey(pd) ? Collections.unmodifiableSet(assetsByPeriod.get(pd)) : new HashSet<>();
    }

    public TimeSeriesPeriodData getTimeSeriesPeriodData() {
        return tableHelper.getReportPeriods();
    }

    /*********************************************************************** E V A L U A T I O N *****************************************************************************************/

    @Override
    protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
        // With no sub-periods nothing is evaluated and the table keeps no rows.
        if (tableHelper.getNoOfReportSubPeriods() == 0) {
            return;
        }

        LOG.info("start evaluating table");

        ResultDictionary resultDictionary = buildResultDictionary();

        List<TSAssetPropertyEvaluator> columnEvaluators = buildColumnEvaluators();
        // The index returned by the helper is passed into the next call, so collecting dates for
        // each sub-period resumes where the previous one stopped.
        int dayIndex = 0;

        // Kept across all sub-periods because an evaluator may write its value into an earlier
        // period's map rather than the current one.
        Map<SinglePeriod, Map<TSAssetStringColumn, Map<Asset, String>>> periodValues = Maps.newHashMap();

        for (SinglePeriod period : tableHelper.getReportSubPeriods()) {
            tableHelper.checkTableEvaluationInterruppted();
            List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);
            evaluateSubPeriod(period, datesInCurrentPeriod, periodValues, columnEvaluators, resultDictionary);
        }
        LOG.info("done evaluating table");
    }

    private void evaluateSubPeriod(final SinglePeriod period, final List<LocalDate> datesInCurrentPeriod,
            Map<SinglePeriod, Map<TSAssetStringColumn, Map<Asset, String>>> periodValues, List<TSAssetPropertyEvaluator> columnEvaluators,
            ResultDictionary resultDictionary) throws InterruptedException {
        Map<TSAssetStringColumn, Map<Asset, String>> columnValues = Maps.newHashMap();
        // Registered before evaluation so that finalReduceAndAccumlate can find the current period
        // in the shared map.
        periodValues.put(period, columnValues);

        boolean hasLastValueReduer = false;
        for (TSAssetPropertyEvaluator col : columnEvaluators) {
            // Clears the evaluator's reduced state for the new dates, so nothing carries over
            // between sub-periods except the evaluator's own accumulation.
            col.resetReducer(datesInCurrentPeriod);

            if (isLastValueReducer(col.getColumn())) {
                hasLastValueReduer = true;
            }
        }

        // columns with a last value reducer are evaluated afterwards on the reversed dates
        evaluateSubPeriodValues(period, datesInCurrentPeriod, resultDictionary, columnEvaluators, this.assetUniverse);

        if (hasLastValueReduer) {
            // Lists.reverse gives the dates latest-first, which the backward pass relies on.
            evaluateReversedSubPeriodValues(period, Lists.reverse(datesInCurrentPeriod), resultDictionary, columnEvaluators, this.assetUniverse);
        }

        // The window is derived from the sampling frequency and the number of dates in this
        // sub-period and is passed on to reducers for scaling.
        double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(),
                datesInCurrentPeriod.size());
        for (TSAssetPropertyEvaluator col : columnEvaluators) {
            try {
                // A failure here is recorded against this period and column and does not stop the
                // other columns. Other exceptions are tagged with the period's previous trading
                // day.
                col.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
            } catch (EvaluationException e) {
                // set col
                e.setColumn(col.getColumn());
                // catch all exceptions and build TimeSeriesEvaluationException
                exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, col.getColumn()));
            } catch (Exception e) {
                exceptions.add(new TimeSeriesEvaluationException(e, this.context, period.getPreviousTradingDay(), period, col.getColumn()));
            }

        }
        // record all assets in this period for mapping
        setAssetMapping(period, columnValues);
    }

    /**
     * Each date gets its own EvaluationContext. Every column that is not last-value is evaluated
     * on the full asset set, and its result is pushed into that column's evaluator.
     */
    private void evaluateSubPeriodValues(final SinglePeriod period, final List<LocalDate> datesInCurrentPeriod,
            ResultDictionary resultDictionary, List<TSAssetPropertyEvaluator> columnEvaluators, Set<Asset> assetSet)
            throws InterruptedException {
        for (LocalDate date : datesInCurrentPeriod) {
            tableHelper.checkTableEvaluationInterruppted();
            EvaluationContext eval = updatePeriodContext(date, period, resultDictionary);
            for (TSAssetPropertyEvaluator col : columnEvaluators) {

                TSAssetStringColumn column = col.getColumn();

                if (isLastValueReducer(column)) {
                    // do this later
                    continue;
                }

                AssetStringAnalytic analytic = column.getAnalytic();
                Map<Asset, String> dayValue = null;
                try {
                    dayValue = eval.evaluate(analytic, assetSet);

                    TSAccumulator<?> accumulator = column.getAccumulator();
                    // A linker accumulator receives each day's context before that day's value is
                    // handed to the reducer.
                    if (accumulator instanceof TSLinkerAccumulator) {
                        ((TSLinkerAccumulator) accumulator).updateAccumulatorHelper(eval);
                    }

                    // Only reached when evaluation succeeded, so a failing date adds nothing to
                    // this column's reducer and is recorded with its date.
                    col.setValueToReducer(date, dayValue);
                } catch (EvaluationException ee) {
                    // set col
                    ee.setColumn(col.getColumn());
                    // catch all exceptions and build TimeSeriesEvaluationException
                    exceptions.add(new TimeSeriesEvaluationException(ee, this.context, period, col.getColumn()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike EvaluationException, a general exception is recorded with the failing
                    // date.
                    exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, column));
                }

            }
        }
    }

    /**
     * Runs only for last-value columns, one column at a time, latest date first. Each date is
     * evaluated only for assets that still lack a non-null value. Example with dates d1, d2, d3: A
     * is non-null at d3, and B is null at d3 but non-null at d2. Then d3 is evaluated for {A, B},
     * d2 only for {B}, and d1 is never evaluated.
     */
    private void evaluateReversedSubPeriodValues(final SinglePeriod period, final List<LocalDate> reverseDatesInCurrentPeriod,
            ResultDictionary resultDictionary, List<TSAssetPropertyEvaluator> columnEvaluators, Set<Asset> allAssetSet) {
        for (TSAssetPropertyEvaluator col : columnEvaluators) {
            TSAssetStringColumn column = col.getColumn();

            if (!isLastValueReducer(col.getColumn())) {
                // skip everything but last value reducer
                continue;
            }

            // A fresh copy for each column, because assets are removed from it as they get values;
            // the universe itself stays intact.
            Set<Asset> allAssets = Sets.newHashSet(allAssetSet);
            AssetStringAnalytic analytic = column.getAnalytic();

            for (LocalDate date : reverseDatesInCurrentPeriod) {
                EvaluationContext eval = updatePeriodContext(date, period, resultDictionary);

                Map<Asset, String> dayValue = null;
                try {

                    dayValue = eval.evaluate(analytic, allAssets);
                    // If evaluation throws, the pending set is unchanged and the next earlier date
                    // is tried for the same assets.
                    dayValue = removeAssetsWithLastDayValue(dayValue, allAssets);

                    col.setValueToReducer(date, dayValue);

                    // Stops early once every asset has a value, so older dates are not evaluated.
                    if (allAssets.isEmpty()) {
                        break;
                    }

                } catch (EvaluationException e) {
                    // set col
                    e.setColumn(col.getColumn());
                    // catch all exceptions and build TimeSeriesEvaluationException
                    exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, col.getColumn()));
                } catch (Exception e) {
                    e.printStackTrace();
                    exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, column));
                }

            }

        }
    }

    /**
     * Called from the reversed subperiod evaluation: keeps the day values of the assets not yet evaluated and drops the
     * assets that got a value from further evaluation.
     */
    private Map<Asset, String> removeAssetsWithLastDayValue(Map<Asset, String> dayValue, Set<Asset> allAssets) {
        // A null result leaves the pending set unchanged and passes null on to the reducer.
        if (dayValue == null) {
            return null;
        }

        // copy day value and keep assets that still not evaluated
        Map<Asset, String> dayValueCopy = Maps.newHashMap(dayValue);
        // Copied before nulls are dropped, so the returned map still holds null entries for assets
        // that are still pending.
        dayValueCopy.keySet().retainAll(allAssets);

        // drop the entries without a value
        Iterator<Map.Entry<Asset, String>> it = dayValue.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == null) {
                it.remove();
            }
        }

        // remove the assets that have value, so not
        // to iterate to it in the future
        allAssets.removeAll(dayValue.keySet());

        // Example: pending {A, B}, with a result of A to "x" and B to null. The method returns {A:
        // "x", B: null} and leaves {B} pending.
        return (dayValueCopy);

    }

    public Set<Asset> getAssetsInEntirePeriod() {
        // A new set holding the union of every period's assets; changing it does not affect the
        // table.
        Set<Asset> assets = Sets.newHashSet();
        for (Set<Asset> periodAsset : assetsByPeriod.values()) {
            assets.addAll(periodAsset);
        }
        return assets;
    }

    @SuppressWarnings("unchecked")
    private EvaluationContext updatePeriodContext(LocalDate date, SinglePeriod period, ResultDictionary resultDictionary) {
        // Built from the point-in-time context for this date and filled with the precomputed
        // results matching that date.
        EvaluationContext eval = new EvaluationContext(this.context.getPointInTimeContext(date), tableHelper.getPriceChecker());
        resultDictionary.populateEvaluationContext(eval, date, true);

        return eval;
    }

    private ResultDictionary buildResultDictionary() {
        // Built once per evaluation from the analytics requested by all columns, then matched
        // against the report parameters and sample periods.
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(this.context, tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());
        resultDictBuilder.findMatches(requestedAnalytics);
        return (resultDictBuilder.build());
    }

    public void evaluateAll() throws InterruptedException {
        // Passes no outer EvaluationContext; each date builds its own context.
        evaluateAll(null);
    }

    private void setAssetMapping(SinglePeriod period, Map<TSAssetStringColumn, Map<Asset, String>> columnValues) {
        // Empty when no column stored any value for this period; such a period gets no asset set
        // and no rows.
        if (columnValues.isEmpty()) {
            return;
        }
        // first collect columnValue for every asset
        Set<Asset> assetInPeriod = assetsByPeriod.get(period);
        if (assetInPeriod == null) {
            assetInPeriod = Sets.newHashSet();
            assetsByPeriod.put(period, assetInPeriod);
        }

        // An asset is included if any column produced an entry for it, even a null one.
        for (Map.Entry<TSAssetStringColumn, Map<Asset, String>> entry : columnValues.entrySet()) {

            for (Asset s : entry.getValue().keySet()) {
                assetInPeriod.add(s);
            }
        }

        // for each asset build the column values
        for (Asset asset : assetsByPeriod.get(period)) {
            // Every asset in the period's set gets a row; a column without an entry for that asset
            // stores null.
            TimeSeriesRowKey<Asset> rowKey = new TimeSeriesRowKey<Asset>(period, asset);
            Map<TSAssetStringColumn, String> values = Maps.newHashMap();
            for (Map.Entry<TSAssetStringColumn, Map<Asset, String>> entry : columnValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue().get(asset));
            }

            this.colValues.put(rowKey, values);
        }
    }

    private List<TSAssetPropertyEvaluator> buildColumnEvaluators() {
        // One evaluator per column, in column order, which fixes the order in which columns are
        // evaluated and reported.
        List<TSAssetPropertyEvaluator> evaluators = Lists.newArrayListWithCapacity(this.getColumnCount());
        for (TSAssetStringColumn col : getColumns()) {
            evaluators.add(new TSAssetPropertyEvaluator(col));
        }

        return evaluators;
    }

    private boolean isLastValueReducer(TSAssetStringColumn column) {
        PeriodMapDataReducer<Asset, String, String> reducer = column.getReducer();

        // A column without a reducer, or whose simple reducer is of another kind, is evaluated in
        // the forward pass.
        return reducer != null && reducer.getSimpleReducer() instanceof LastSymbolReducer;
    }

}
