/*
 * Builds a tree-shaped attribution table whose rows pair a report sub-period with a classification
 * node and whose cells are per-column doubles. evaluateAll walks the sub-periods: for each it
 * gathers the sampled trading days, resets every column evaluator's reducer, evaluates the columns
 * day by day, then final-reduces into per-period maps keyed by node name. A combined
 * classification scheme is built up front from the first and last sub-periods, or, if that yields
 * none, merged day by day. Afterwards traverseFinalScheme walks that scheme's tree to fill
 * colValues, which getRow and getRowKeys read, while failures go into the inherited exceptions
 * list instead of being thrown.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.AttributionSchemeAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.Table;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationSchemeUtils;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TimeSeriesReturnsPATable extends AbstractTable<TimeSeriesRowKey<ClassificationNode>, TSReturnsPAColumn>
{
    /**
     * Orders row keys by the start date of their period only, so keys for different nodes in the
     * same period compare as equal.
     */
    public static final Comparator<TimeSeriesRowKey<ClassificationNode>> PERIOD_START_DATE_COMPARATOR = new Comparator<TimeSeriesRowKey<ClassificationNode>>() {
        @Override
        public int compare(TimeSeriesRowKey<ClassificationNode> k1, TimeSeriesRowKey<ClassificationNode> k2) {
            return k1.getKeyPeriod().getStartOfPeriod().compareTo(k2.getKeyPeriod().getStartOfPeriod());
        }
    };
    private static final Logger LOG          = Logger.getLogger(TimeSeriesReturnsPATable.class);

    private final PATableConfiguration                        config;
    /**
     * Linked map, so row keys come out in insertion order: period by period, and within a period
     * in the depth-first, parent-before-child order of traverseNodes, the only method that fills
     * it.
     */
    private final Map<TimeSeriesRowKey<ClassificationNode>, Map<TSReturnsPAColumn, Double>> colValues = Maps.newLinkedHashMap();
    private final TimeSeriesTableHelper                  tableHelper;

    /**
     * Stays null until a scheme evaluation succeeds; traverseFinalScheme replaces a remaining null
     * with EMPTY_SCHEME, so getAttributionScheme returns null only before evaluation.
     */
    private ClassificationScheme    combinedRiskFactorDecompScheme = null;

    private final TimeSeriesContext context;

    public TimeSeriesReturnsPATable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException
    {
        super(config.getColumns());
        this.config = config;
        this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
        this.context = context;
    }

    @Override
    public Table.Row<TimeSeriesRowKey<ClassificationNode>> getRow(TimeSeriesRowKey<ClassificationNode> key)
    {
        // This local list shadows the colValues field; it holds one entry per column, in
        // getColumns order.
        List<Object> colValues = Lists.newArrayList();
        // A key with no stored values still yields a row, with every cell null.
        Map<TSReturnsPAColumn, Double> columnValues = this.colValues.get(key);
        for (TSReturnsPAColumn col : getColumns())
        {
            Double val = null;
            if (columnValues != null)
            {
                val = columnValues.get(col);
            }
            colValues.add(val);
        }
        ClassificationNode node = key.getKeyObject();
        // The row is labelled with the node's description, not its name.
        return new DefaultRow<TimeSeriesRowKey<ClassificationNode>>(key, node.getDescription(), colValues);
    }

    @Override
    public Set<TimeSeriesRowKey<ClassificationNode>> getRowKeys()
    {
        // Returns the live key set of the field map, which is empty until evaluation has run.
        return colValues.keySet();
    }

    @Override
    public boolean isTreeTable()
    {
        return true;
    }

    public ClassificationScheme getAttributionScheme()
    {
        return combinedRiskFactorDecompScheme;
    }

    public TimeSeriesPeriodData getTimeSeriesPeriodData()
    {
        return tableHelper.getReportPeriods();
    }

    @Override
    protected void evaluateAll(EvaluationContext ec) throws InterruptedException
    {
        // With no sub-periods the method exits before any work, leaving no rows and the scheme
        // still null.
        if (tableHelper.getNoOfReportSubPeriods() == 0)
            return;

        LOG.info("start evaluating table");

        ResultDictionary resultDictionary = buildResultDictionary();

        AttributionSchemeAnalytic schemeA = new AttributionSchemeAnalytic(config.getClassification());
        List<TSReturnPAColumnEvaluator> columnEvaluators = buildColumnEvaluators();
        // Must run before the period loop because its result decides whether every day also
        // re-evaluates and merges the scheme.
        boolean hasPrecomputedCombinedScheme = precomputeCombinedScheme(schemeA, resultDictionary);
        // Carries the position in the sampling dates from one period to the next; each call
        // returns the index at which the following period resumes.
        int dayIndex = 0;
        // Per sub-period, per column, values keyed by node name; the whole map goes to each final
        // reduction, so evaluators can read earlier periods.
        Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String,Double>>> periodValues = Maps.newHashMap();

        tableHelper.initializeLinkers(resultDictionary, getColumns(), exceptions);

        for (SinglePeriod period : tableHelper.getReportSubPeriods())
        {
            tableHelper.checkTableEvaluationInterruppted();

            List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);
            Map<TSReturnsPAColumn, Map<String,Double>> columnValues = Maps.newHashMap();
            // Registered before any column runs, so the period has an entry even if every column
            // fails.
            periodValues.put(period, columnValues);
            //reset reducers for new period with trading days in current period
            for (TSReturnPAColumnEvaluator col : columnEvaluators)
                col.resetReducer(datesInCurrentPeriod);

            handleSubPeridDays(datesInCurrentPeriod, period, schemeA, hasPrecomputedCombinedScheme, resultDictionary, columnEvaluators);
            //must calculate time window in years using sample frequency and number of samples that actually go into the period
            double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(), datesInCurrentPeriod.size());
            
            for (TSReturnPAColumnEvaluator col : columnEvaluators)
            {
                try
                {
                    // Each failure is recorded and the loop moves to the next column, so one bad
                    // column never stops the others or later periods.
                    col.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
                }
                catch (EvaluationException e)
                {
                    e.setColumn(col.getColumn());
                    exceptions.add(new TimeSeriesEvaluationException(e, context, period, col.getColumn()));
                }
                catch (Exception e)
                {
                    // Exceptions other than EvaluationException are recorded against the period's
                    // previous trading day as the date.
                    exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period, col.getColumn()));
                }
            }
        }
        // Runs only after all periods, because the combined scheme can still gain nodes on any day
        // when it was not precomputed.
        traverseFinalScheme(periodValues);

        LOG.info("done evaluating table");
    }

    /**
     * Iterates through all trading days of a sub period and accumulates results into the reducers and cache collectors
     * @param datesInCurrentPeriod
     * @param period
     * @param schemeA
     * @param hasPrecomputedCombinedScheme
     * @param resultDictionary
     * @param columnEvaluators
     * @throws InterruptedException
     */
    private void handleSubPeridDays(List<LocalDate> datesInCurrentPeriod, SinglePeriod period, AttributionSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
            ResultDictionary resultDictionary, List<TSReturnPAColumnEvaluator> columnEvaluators)
            throws InterruptedException
    {
        // One holder serves every column on every day of this sub-period.
        ReturnsPAHolder paHolder = createPerfAttHolder();
        boolean isFirstDay = true;
        for (LocalDate date : datesInCurrentPeriod)
        {
            tableHelper.checkTableEvaluationInterruppted();
            // Builds a fresh point-in-time context per date, and merges that day's scheme when no
            // precomputed scheme exists.
            EvaluationContext eval = updatePeriodContextSchemeAndDecomp(date, period, schemeA, hasPrecomputedCombinedScheme, resultDictionary);

            for (TSReturnPAColumnEvaluator col : columnEvaluators)
            {
                TSReturnsPAColumn column = col.getColumn();
                try
                {
                    // we call calculate for the first day, and for reducible columns on every day, and cache the results for later reduction
                    if (isFirstDay || column.getReducer() != null || column.getAnalytic() instanceof ItfReducibleAnalytic)
                    {
                        col.evaluateOneDay(date, eval, paHolder, tableHelper.getSampleFrequency());
                    }
                }
                catch (EvaluationException e)
                {
                    e.setColumn(col.getColumn());
                    exceptions.add(new TimeSeriesEvaluationException(e, context, period, col.getColumn()));
                }
                catch (Exception e)
                {
                    exceptions.add(new TimeSeriesEvaluationException(e, context, date, period, column));
                }
            }
            // Cleared after the first date whatever happened, so a non-reducible column that threw
            // on day one is not retried later in the period.
            isFirstDay = false;
        }
    }

    private EvaluationContext updatePeriodContextSchemeAndDecomp(LocalDate date, SinglePeriod period, AttributionSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
            ResultDictionary resultDictionary)
    {
        EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tableHelper.getPriceChecker());
        // Unlike updateScheme, this passes false as the last argument.
        resultDictionary.populateEvaluationContext(eval, date, false);
        // A separate holder used only for the scheme evaluation, not the one shared by the
        // columns.
        ReturnsPAHolder perfatt = createPerfAttHolder();

        if (!hasPrecomputedCombinedScheme)
        {
            updateCombinedScheme(period, eval, schemeA, perfatt);
        }
        return eval;
    }

    private ResultDictionary buildResultDictionary()
    {
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        // Linker inputs are requested too, so the dictionary holds what initializeLinkers and the
        // linkers need.
        requestedAnalytics.addAll(getRequiredLinkerAnalytics());
        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(context, tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());
        resultDictBuilder.findMatches(requestedAnalytics, createPerfAttHolder());
        // The scheme analytic is matched as well, so both the precomputation and the daily update
        // can read its results from the dictionary.
        return resultDictBuilder.findMatches(new AttributionSchemeAnalytic(config.getClassification()), createPerfAttHolder()).build();
    }

    private ReturnsPAHolder createPerfAttHolder()
    {
        return new ReturnsPAHolder(config.getClassification(), config.isWithMultiCurrency());
    }

    private boolean precomputeCombinedScheme(AttributionSchemeAnalytic schemeA, ResultDictionary resultDictionary)
    {
        LOG.info("precomputed scheme");
        // Only the first and last sub-periods are evaluated, each at its previous trading day;
        // with a single sub-period index 0 is evaluated twice and merged with its own clone.
        // evaluateAll's early return guarantees at least one sub-period.
        updateScheme(0, schemeA, resultDictionary);
        updateScheme(tableHelper.getNoOfReportSubPeriods() - 1, schemeA, resultDictionary);
        // True when either evaluation succeeded.
        return combinedRiskFactorDecompScheme != null;
    }

    private void updateScheme(int singlePeriodIndex, AttributionSchemeAnalytic schemeA, ResultDictionary resultDictionary)
    {
        SinglePeriod period = tableHelper.getReportPeriods().getSinglePeriod(singlePeriodIndex);
        LocalDate prevTradingDay = period.getPreviousTradingDay();
        EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(prevTradingDay), tableHelper.getPriceChecker());
        resultDictionary.populateEvaluationContext(eval, prevTradingDay, true);
        ReturnsPAHolder perfatt = createPerfAttHolder();
        updateCombinedScheme(period, eval, schemeA, perfatt);
    }

    private void updateCombinedScheme(SinglePeriod period, EvaluationContext eval, AttributionSchemeAnalytic schemeA, ReturnsPAHolder perfatt)
    {
        try
        {
            // The first success stores a clone; later successes merge into the combined scheme,
            // and a failure leaves it unchanged and is recorded with no column.
            ClassificationScheme scheme = eval.evaluate(schemeA, perfatt);
            if (combinedRiskFactorDecompScheme == null)
            {
                combinedRiskFactorDecompScheme = ClassificationSchemeUtils.clone(scheme);
            }
            else
            {
                combinedRiskFactorDecompScheme = ClassificationSchemeUtils.merge(scheme, combinedRiskFactorDecompScheme);
            }
        }
        catch (EvaluationException e)
        {
            e.setColumn(null);
            exceptions.add(new TimeSeriesEvaluationException(e, context, period));
        }
    }

    private void traverseFinalScheme(Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues)
    {
        if (combinedRiskFactorDecompScheme != null)
        {
            // One full tree walk per report period, each producing one row per node.
            for (SinglePeriod period : tableHelper.getReportPeriods().getPeriods())
            {
                Map<TSReturnsPAColumn, Map<String, Double>> columnValues = periodValues.get(period);
                traverseNodes(combinedRiskFactorDecompScheme.getRoot(), period, columnValues);
            }
        } else {
            // No scheme evaluated successfully: no rows are produced and callers see the empty
            // scheme instead of null.
            combinedRiskFactorDecompScheme = TimeSeriesFactorTableHelper.EMPTY_SCHEME;
        }
    }

    /**
     * Runs the full evaluation without an evaluation context.
     */
    public void evaluateAll() throws InterruptedException
    {
        evaluateAll(null);
    }

    private Set<Analytic<?, ?>> getRequiredLinkerAnalytics()
    {
        // A set, so an analytic needed by several linkers is requested once.
        Set<Analytic<?, ?>> analytics = Sets.newHashSet();
        for (TSReturnsPAColumn col : getColumns())
        {
            if (col.getLinker() != null)
            {
                for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics())
                {
                    ResultDictionary.addSetOfRequestedAnalytics(a, analytics);
                }
            }
        }
        return analytics;
    }

    private void traverseNodes(ClassificationNode node, SinglePeriod period, Map<TSReturnsPAColumn, Map<String, Double>> columnValues)
    {
        // One row key per node per period, so a node appears once in each period.
        TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
        // get columns
        Map<TSReturnsPAColumn, Double> values = Maps.newHashMap();
        for(Map.Entry<TSReturnsPAColumn, Map<String, Double>> entry: columnValues.entrySet())
        {
            Map<String, Double> valuesByName = entry.getValue();
            // Values are found by node name; a column that produced nothing for that name gets a
            // null cell, and nodes sharing a name share values.
            values.put(entry.getKey(), valuesByName.get(node.getName()));
        }
        colValues.put(rowKey, values);

        // Recurses parent first, then children in order, which fixes the row order in colValues.
        if (!node.isLeaf())
        {
            for (ClassificationNode child : node.getChildren())
            {
                traverseNodes(child, period, columnValues);
            }
        }
    }

    private List<TSReturnPAColumnEvaluator> buildColumnEvaluators()
    {
        // One evaluator per column, in column order, each keeping its reducer state across the
        // days of a period.
        List<TSReturnPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
        for (TSReturnsPAColumn col : getColumns())
        {
            evaluators.add(new TSReturnPAColumnEvaluator(col));
        }
        return evaluators;
    }
}
