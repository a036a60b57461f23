/*
 * Evaluates a time-series table of risk-factor analytics, with one row per report period and
 * classification node, and caches the resulting column values for getRow and getRowKeys.
 * evaluateAll first builds a ResultDictionary and one evaluator per column, and it may precompute
 * the combined risk-decomposition scheme. It then walks each report sub-period: it gathers the
 * sampled dates, resets each evaluator's reducer, evaluates the columns day by day, and reduces
 * each column into per-period values. Finally tableHelper maps those per-period values onto the
 * final scheme and fills colValues. Failures are added to the inherited exceptions list instead of
 * being thrown, so evaluation continues past a failing column, day or period.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskDecompSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.ati.table.Table;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TimeSeriesRiskFactorTable extends
        AbstractTable<TimeSeriesRowKey<ClassificationNode>, TSRiskFactorColumn> {

    /**
     * Orders row keys by the start date of their key period, earliest first. The classification
     * node is ignored, so two keys for the same period compare as equal.
     */
    public static final Comparator<TimeSeriesRowKey<ClassificationNode>> PERIOD_START_DATE_COMPARATOR = new Comparator<TimeSeriesRowKey<ClassificationNode>>() {
        @Override
        public int compare(TimeSeriesRowKey<ClassificationNode> k1,
        		TimeSeriesRowKey<ClassificationNode> k2) {
            return k1.getKeyPeriod().getStartOfPeriod()
                    .compareTo(k2.getKeyPeriod().getStartOfPeriod());
        }
    };

    private static final Logger LOG = Logger
            .getLogger(TimeSeriesRiskFactorTable.class);

    private final TSRiskFactorTableConfiguration config;
    
    /**
     * Filled only by tableHelper.traverseFinalScheme at the end of evaluateAll. Until then it
     * stays empty and the table has no rows, and the linked map keeps rows in the order the helper
     * inserts them.
     */
    private final Map<TimeSeriesRowKey<ClassificationNode>, Map<TSRiskFactorColumn, Double>> colValues = Maps
            .newLinkedHashMap();

    private final TimeSeriesFactorTableHelper tableHelper;

    private final TimeSeriesContext context;

    public TimeSeriesRiskFactorTable(TSRiskFactorTableConfiguration config,
            TimeSeriesContext context, ReportTsParameters tsReportParams,
            PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());

        this.config = config;
        tableHelper = new TimeSeriesFactorTableHelper(context, tsReportParams,
                priceChecker);
        this.context = context;
    }

    @Override
    public Table.Row<TimeSeriesRowKey<ClassificationNode>> getRow(
            TimeSeriesRowKey<ClassificationNode> key) {
        // Builds one value per configured column, in column order. A column with no stored value,
        // or a key missing from colValues entirely, gives null in that slot, so the row length
        // always equals the column count.
        List<Object> colValues = Lists.newArrayList();

        Map<TSRiskFactorColumn, Double> columnValues = this.colValues.get(key);
        for (TSRiskFactorColumn col : this.getColumns()) {
            Double val = null;

            if (columnValues != null) {
                val = columnValues.get(col);
            }

            colValues.add(val);
        }
        
        // The node's description becomes the row label, so the key must carry a node.
        ClassificationNode node = key.getKeyObject();

        return new DefaultRow<TimeSeriesRowKey<ClassificationNode>>(key,
        		node.getDescription(), colValues);
    }

    @Override
    public Set<TimeSeriesRowKey<ClassificationNode>> getRowKeys() {
        // Returns the backing map's own key set rather than a copy.
        return colValues.keySet();
    }

    @Override
    public boolean isTreeTable() {
        return true;
    }

    protected TSRiskFactorTableConfiguration getConfig() {
        return this.config;
    }

    public FactorRiskModelAnalytic getFactorRiskModel() {
        return config.getFactorRiskModel();
    }

    public ClassificationScheme getRiskDecompositionScheme() {
        return tableHelper.getRiskDecompositionScheme();
    }

    public TimeSeriesPeriodData getTimeSeriesPeriodData() {
        return tableHelper.getReportPeriods(); 
    }

    @Override
    protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
        // With zero sub-periods nothing is built or evaluated and colValues stays empty.
        if (tableHelper.getNoOfReportSubPeriods() == 0) {
            return; //no report sub-periods to evaluate.
        }

        LOG.info("start evaluating table");
        ResultDictionary resultDictionary = buildResultDictionary();

        RiskDecompSchemeAnalytic schemeA = new RiskDecompSchemeAnalytic();
        List<TSRiskFactorColumnEvaluator> columnEvaluators = buildTSRiskFactorColumnEvaluators();
        // A false result means the combined scheme must instead be updated for every sampled date
        // in updatePeriodContextSchemeAndDecomp.
        boolean hasPrecomputedCombinedScheme = precomputeCombinedScheme(schemeA, resultDictionary);

        // dayIndex carries over between periods, since each call receives the previous index and
        // returns the next one. Sub-periods must therefore be visited in the helper's order.
        int dayIndex = 0;
        Map<SinglePeriod, Map<TSRiskFactorColumn, Map<String, Double>>> periodValues = Maps
                .newHashMap();
        
        tableHelper.initializeLinkers(resultDictionary, this.getColumns(), exceptions);
        for (SinglePeriod period : tableHelper.getReportSubPeriods()) {
        	tableHelper.checkTableEvaluationInterruppted();

            List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);

            Map<TSRiskFactorColumn, Map<String, Double>> columnValues = Maps
                    .newHashMap();
            // The period map is registered before it is filled, because finalReduceAndAccumlate
            // receives the whole periodValues map along with this period's map.
            periodValues.put(period, columnValues);

            for (TSRiskFactorColumnEvaluator col : columnEvaluators) {
                // Each reducer restarts with this period's dates, so values from earlier periods
                // do not leak into this one.
                col.resetReducer(datesInCurrentPeriod);
            }

            handleSubPeridDays(
                    datesInCurrentPeriod, period, schemeA,
                    hasPrecomputedCombinedScheme, resultDictionary,
                    columnEvaluators);

            // Derived from the sample frequency and the number of sampled dates in this period.
            double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(), datesInCurrentPeriod.size());

            for (TSRiskFactorColumnEvaluator col : columnEvaluators) {
            	TSRiskFactorColumn c = col.getColumn();
            	try {
            		 // When the period's return may be unavailable, return-related analytics are
            		 // skipped, which leaves no value for that column in this period.
            		 if (tableHelper.isPeriodReturnMightUnavailable(period) && tableHelper.isReturnRelatedAnaltyic(c.getAnalytic()))
                     {
                     	continue;
                     }
                    col.finalReduceAndAccumlate(period, periodValues,
                            columnValues, timeWindowInYears);
                } catch (EntityNotFoundException e) {
                	// A missing entity is recorded only when the period's return is expected to be
                	// available; otherwise the failure is dropped silently.
                	if (!tableHelper.isPeriodReturnMightUnavailable(period))
            		{
                		exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period,
	                            c));
            		}
                } catch (EvaluationException e) {
                	 // The failing column is attached before recording. Here the day is not
                	 // passed, unlike the other two handlers, which pass the previous trading day.
                	 e.setColumn(c);
                	 exceptions.add(new TimeSeriesEvaluationException(e, context,
              			   period, c));
                } catch (Exception e) {
               	 	exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period,
                            c));
                }
            }
        }

        // Runs once, after every period has been reduced, and is the only step that writes
        // colValues.
        tableHelper.traverseFinalScheme(periodValues, colValues);
        LOG.info("done evaluating table");
    }

    private void handleSubPeridDays(List<LocalDate> datesInCurrentPeriod,
    		SinglePeriod period,
            RiskDecompSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
            ResultDictionary resultDictionary, 
            List<TSRiskFactorColumnEvaluator> columnEvaluators) throws InterruptedException  {

    	// One holder is shared by every date and every column of this sub-period.
    	RiskDecompositionHolder analyticHelper = this.createRiskDecompHolder();
    	boolean isFirstDay = true;
        for (LocalDate date : datesInCurrentPeriod) {
        	tableHelper.checkTableEvaluationInterruppted();
            EvaluationContext eval = updatePeriodContextSchemeAndDecomp(date,
            		period, schemeA, hasPrecomputedCombinedScheme,
                    resultDictionary);

            for (TSRiskFactorColumnEvaluator col : columnEvaluators) {
            	evaluateColumnInSubperiod(col, period, date, eval, analyticHelper, isFirstDay);
            }
            
            // isFirstDay is true only on the first date, which controls which columns
            // evaluateColumnInSubperiod evaluates later in the period.
            isFirstDay = false;
        }
    }

    private void evaluateColumnInSubperiod(TSRiskFactorColumnEvaluator col,
    		SinglePeriod period, LocalDate date,
            EvaluationContext eval, RiskDecompositionHolder analyticHelper, boolean isFirstDay) {
    	TSRiskFactorColumn column = col.getColumn();
        try {
        	// Uses the same skip rule as the final reduction, so a skipped column is neither
        	// evaluated daily nor reduced.
        	if (tableHelper.isPeriodReturnMightUnavailable(period) && tableHelper.isReturnRelatedAnaltyic(col.getColumn().getAnalytic()))
            {
            	return;
            }
        	// A column with neither a reducer nor an ItfReducibleAnalytic is evaluated only on the
        	// period's first date, and others on every date. For example, with 5 sampled dates the
        	// first kind is evaluated once and the second five times.
        	if (isFirstDay 
        			|| column.getReducer() != null || column.getAnalytic() instanceof ItfReducibleAnalytic) {
        		col.evaluateOneDay(date, eval, analyticHelper, tableHelper.getSampleFrequency());
        	}
        } catch (EntityNotFoundException e) {
        	// Uses the same rule as in evaluateAll: a missing entity is reported only if the
        	// period's return should exist.
        	if (!tableHelper.isPeriodReturnMightUnavailable(period))
    		{
        		exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period,
        			    col.getColumn()));
    		}
        } catch (EvaluationException e) {
        	e.setColumn(column);
       	 	exceptions.add(new TimeSeriesEvaluationException(e, context,
    			   period, col.getColumn()));
        	return;
        } catch (Exception e) {
            exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period,
                    column));
        }
    }
    
    private EvaluationContext updatePeriodContextSchemeAndDecomp(
            LocalDate date, SinglePeriod period,
            RiskDecompSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
            ResultDictionary resultDictionary) {
        //If has precomputed combined scheme, no need to recompute it.
        EvaluationContext eval = new EvaluationContext(
                context.getPointInTimeContext(date),
                tableHelper.getPriceChecker(period));

        //Fill the eval context from the result dictionary; this needs the
        //eval context created above, so it must follow that step.
        resultDictionary.populateEvaluationContext(eval, date, false);
        // A fresh holder per date, used only when the combined scheme was not precomputed.
        RiskDecompositionHolder decomp = createRiskDecompHolder();

        if (!hasPrecomputedCombinedScheme) {
            tableHelper.updateCombinedScheme(period, eval, schemeA,
                    decomp, exceptions);
        }

        return eval;
    }

    /**
     * Matches are found in two passes on one builder, first for the analytics the columns request
     * and then for RiskDecompSchemeAnalytic. Each pass gets its own newly created holder.
     */
    protected ResultDictionary buildResultDictionary() {
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary
                .buildSetOfRequestedAnalytics(this.getColumns());
        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(
                context, tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());

        resultDictBuilder.findMatches(requestedAnalytics,
                createRiskDecompHolder());

        return resultDictBuilder.findMatches(new RiskDecompSchemeAnalytic(),
                createRiskDecompHolder()).build();
    }

    /**
     * Returns a new holder on every call, built from the configuration's risk model, focus,
     * scheme, classification and default-decomposition flag. Callers rely on getting distinct
     * instances.
     */
    protected RiskDecompositionHolder createRiskDecompHolder() {
        return new RiskDecompositionHolder(config.getFactorRiskModel(),
                config.getFocus(), config.getClassificationScheme(),
                config.getClassification(), config.isDefaultDecomposition());
    }

    private boolean precomputeCombinedScheme(RiskDecompSchemeAnalytic schemeA,
            ResultDictionary resultDictionary) {
        //With a configured classification (drill-down) the combined scheme is
    	//not precomputed; it is updated per day instead.
    	if (config.getClassification() != null) return false;

        LOG.info("precomputed scheme");

        //Separate decomposition holders for the first and the last day.
        RiskDecompositionHolder firstDecomp = createRiskDecompHolder();
        RiskDecompositionHolder lastDecomp = createRiskDecompHolder();
        
        // Gives the helper separate first-day and last-day holders, and returns the helper's
        // result as the flag that decides whether per-date scheme updates are needed.
        return tableHelper.precomputeCombinedScheme(schemeA,
        		resultDictionary, 
				firstDecomp,
				lastDecomp, 
				exceptions);
    }

    /**
     * Passes a null context; the overriding evaluateAll never reads its argument.
     */
    public void evaluateAll() throws InterruptedException 
    {
    	evaluateAll(null);
    }
    
    /**
     * Creates one evaluator per column in column order, so evaluators line up with getColumns.
     */
    private List<TSRiskFactorColumnEvaluator> buildTSRiskFactorColumnEvaluators() {
        List<TSRiskFactorColumnEvaluator> evaluators = Lists
                .newArrayListWithCapacity(this.getColumnCount());
        for (TSRiskFactorColumn col : getColumns()) {
            evaluators.add(createTSRiskFactorColumnEvaluator(col));
        }
        return evaluators;
    }

    private TSRiskFactorColumnEvaluator createTSRiskFactorColumnEvaluator(
            TSRiskFactorColumn col) {
        return new TSRiskFactorColumnEvaluator(col);
    }

}
