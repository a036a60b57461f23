/*
 * Computes one row of summary analytic values per report sub-period, keyed by that period, with
 * one cell per configured column. evaluateAll builds a result dictionary of the analytics the
 * columns and their linkers need and wraps each column in a ColumnEvaluator. It then walks the
 * report sub-periods in order, creating each period's row and building point-in-time evaluation
 * contexts for its dates before letting each evaluator fill the row. An evaluator reduces the
 * period's contexts to one value, optionally links it and passes it to the column's accumulator,
 * which may drop the value or redirect it to an earlier period's row. Per-column failures are
 * collected in exceptions instead of stopping the table.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.TSLinkerAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.ItfSinglePeriodReducer;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TimeSeriesSummaryTable extends AbstractTable<TimeSeriesRowKey<Object>, TSSummaryAnalyticColumn<?>> {

    /**
     * Orders row keys by the start date of their period, so a key whose period starts earlier
     * sorts first; useful because getRowKeys does not keep any order.
     */
    public static final Comparator<TimeSeriesRowKey<Object>> PERIOD_START_DATE_COMPARATOR =
    	new Comparator<TimeSeriesRowKey<Object>>() {
			@Override
			public int compare(TimeSeriesRowKey<Object> k1, TimeSeriesRowKey<Object> k2) {
			    return k1.getKeyPeriod().getStartOfPeriod().compareTo(k2.getKeyPeriod().getStartOfPeriod());
			}
    	};
    
    private static final Logger LOG = Logger.getLogger(TimeSeriesSummaryTable.class);

    protected final TSSummaryTableConfiguration config;
    /**
     * Rows keyed by report sub-period in evaluation order, each mapping column to value;
     * accumulators may write into an earlier row, so every row must stay reachable here for the
     * whole period loop.
     */
    private final Map<TimeSeriesRowKey<Object>, Map< TSSummaryAnalyticColumn<?>, Object>> rows = Maps.newLinkedHashMap();
    private final TimeSeriesContext context;
    private final TimeSeriesTableHelper tableHelper;
    
    public TimeSeriesSummaryTable(TSSummaryTableConfiguration config, TimeSeriesContext context,
            ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());
        this.config = config;
        // The helper supplies report and sample periods, trading days, price checkers and the
        // checks for unavailable returns and failed linkers used throughout evaluation.
        tableHelper = new TimeSeriesFactorTableHelper(context, tsReportParams, priceChecker);
        this.context = context;
    }

    /**
     * 
     * @see com.teltavo.ati.table.Table#isTreeTable()
     */
    @Override
    public boolean isTreeTable() {
        return false;
    }

    /**
     * 
     * @see com.teltavo.ati.table.Table#getRowKeys()
     */
    @Override
    public Set<TimeSeriesRowKey<Object>> getRowKeys() {
        // Returns a HashSet copy, so callers cannot change the table's keys, but the evaluation
        // order kept by the LinkedHashMap is lost.
        return Sets.newHashSet(rows.keySet());
    }

    /**
     * 
     * @see com.teltavo.ati.table.Table#getRow(java.lang.Object)
     */
    @Override
    public Table.Row<TimeSeriesRowKey<Object>> getRow(final TimeSeriesRowKey<Object> key) {
    	List<Object> colValues = Lists.newArrayList();
    	// The key must be one of getRowKeys; cells follow getColumns order, and a column with no
    	// stored value (skipped, failed or consumed by accumulation) yields null.
    	Map<TSSummaryAnalyticColumn<?>, Object> columnValues = rows.get(key);
    	for (TSSummaryAnalyticColumn<?> col : getColumns()) {
    		colValues.add(columnValues.get(col));
    	}
        return new DefaultRow<TimeSeriesRowKey<Object>>(key, "Summary values", colValues);
    }
    
    /**
     * Returns the report periods of this table.
     * 
     * @return the report period data
     */
    public TimeSeriesPeriodData getTimeSeriesPeriodData () {
        return tableHelper.getReportPeriods();
    }

    /**
     * Returns the sample periods of this table.
     * 
     * @return the sample period data
     */
    public TimeSeriesPeriodData getSamplePeriods() {
        return tableHelper.getSamplePeriods();
    }


    @Override
    protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
        LOG.info("start evaluating table");
        // With no report sub-periods no rows are created and no result dictionary is built.
        if (tableHelper.getNoOfReportSubPeriods() == 0) {
            //Table with no periods
            return;
        }
        ResultDictionary resultDictionary = buildResultDictionary();
        List<ColumnEvaluator<?>> columnEvaluators = buildColumnEvaluators();
        // Decided once for the whole table: if any column reduces, every period gets a context for
        // each of its dates, which also changes the time window used by every column.
        boolean hasReducer = hasReducerColumn(columnEvaluators);
        // Linkers are initialized once before the loop with exceptions as the failure sink;
        // evaluateColumns later skips columns whose linker is marked failed.
        tableHelper.initializeSummaryLinkers(resultDictionary, this.getColumns(), exceptions);

        int dayIndex = 0;
        for (SinglePeriod period : tableHelper.getReportSubPeriods()) {
            tableHelper.checkTableEvaluationInterruppted();
            List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            // dayIndex is carried between iterations so each call resumes the sampling-day scan
            // where the previous period stopped; the call fills datesInCurrentPeriod with this
            // period's dates.
            dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);
        	Map<TSSummaryAnalyticColumn<?>, Object> columnValues = Maps.newHashMap();
        	TimeSeriesRowKey<Object> rowKey = new TimeSeriesRowKey<Object>(period, null);
        	// The row is registered before its columns are evaluated so that accumulators in later
        	// periods can find it by key when they merge a value back into it.
        	rows.put(rowKey, columnValues);
        	
        	// Sorted by date, so reducers see days in ascending order and the first entry is the
        	// earliest date.
        	SortedMap<LocalDate, EvaluationContext> evals = Maps.newTreeMap();
        	if (hasReducer) {
	            for (LocalDate date : datesInCurrentPeriod) {
	                tableHelper.checkTableEvaluationInterruppted();
	                EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tableHelper.getPriceChecker(period));
	                resultDictionary.populateEvaluationContext(eval, date, false);
	                evals.put(date, eval);
	            }
        	} else {
        	    // no need to populate EvaluationContext with all dates
        	    LocalDate date =  period.getPreviousTradingDay();
                EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tableHelper.getPriceChecker(period));
                resultDictionary.populateEvaluationContext(eval, date, false);
                evals.put(date, eval);
        	}
            evaluateColumns(period, columnEvaluators, evals, columnValues);
        }
        // Thread.interrupted() also clears the thread's interrupt flag, so the interruption is
        // only reported through this log message.
        if (Thread.interrupted()) {
            LOG.info("interruppted evaluating table");
        } else {
            LOG.info("done evaluating table");
        }

    }

    private void evaluateColumns(SinglePeriod period, List<ColumnEvaluator<?>> columnEvaluators, 
        SortedMap<LocalDate, EvaluationContext> evals, Map< TSSummaryAnalyticColumn<?>, Object> columnValues) {
        // The window is derived from the sampling frequency and the number of contexts, so in
        // single-date mode it is computed for one sample.
        double timeWindow = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(), evals.size());
        for (ColumnEvaluator<?> col : columnEvaluators) {
            try {
                // A column is skipped when this period's return may be unavailable and its
                // analytic is return-related, or when its linker failed; a skipped column leaves
                // no cell, so getRow shows null for it.
                if (!(tableHelper.isPeriodReturnMightUnavailable(period) 
                    && tableHelper.isReturnRelatedAnaltyic(col.getColumn().getAnalytic()))
                    && !TimeSeriesTableHelper.isLinkerFailed(col.getColumn()) ) {
                    col.evaluate(period, evals, rows, columnValues, timeWindow);
                }
            } catch (EntityNotFoundException e) {
                // Missing entities are expected when the period's return may be unavailable, so
                // they are only recorded otherwise.
                if (!tableHelper.isPeriodReturnMightUnavailable(period)) {
                    exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period, col.getColumn()));
                }
            }catch (EvaluationException e) {
                // The column is attached to the exception before it is wrapped so the recorded
                // error names the failing column.
                e.setColumn(col.getColumn());
                exceptions.add(new TimeSeriesEvaluationException(e, context, period, col.getColumn()));
            } catch (Exception e) {
                // Any other failure is recorded against the period's previous trading day and the
                // column, and the loop moves on to the next column.
                exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period, col.getColumn()));
            }
        }
    }
    
    /**
     * Returns true as soon as one column has an explicit period reducer or a reducible analytic,
     * and false for an empty column list.
     */
    private boolean hasReducerColumn(List<ColumnEvaluator<?>> columnEvaluators) {
    	for (ColumnEvaluator<?> col : columnEvaluators) {
    	    @SuppressWarnings("rawtypes")
    	    ItfSinglePeriodReducer reducer = col.getColumn().getReducer();
    		if ((reducer == null) 
    		    && !(col.getColumn().getAnalytic() instanceof ItfReducibleAnalytic)) {
    			continue;
    		} 
    		return true;
    	}
    	return false;
    }
    
    public void evaluateAll() throws InterruptedException {
        // Convenience entry point that runs the evaluation with a null evaluation context.
        this.evaluateAll (null);
    }
    
    private List<ColumnEvaluator<?>> buildColumnEvaluators() {
        List<ColumnEvaluator<?>> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
        for (TSSummaryAnalyticColumn<?> col : getColumns()) {
        	evaluators.add(createColumnEvaluator(col));
        }
        return evaluators;
    }
   
    private <V> ColumnEvaluator<V> createColumnEvaluator(TSSummaryAnalyticColumn<V> col) {
        return new ColumnEvaluator<V>(col);
    }
    
    private ResultDictionary buildResultDictionary() {
        // Combines analytics requested by the columns with those their linkers require, then
        // matches them against results for the sample periods.
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        requestedAnalytics.addAll(getRequiredAdditionalAnalytics());
        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(context, 
            tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());
        return resultDictBuilder.findMatches(requestedAnalytics).build();
    }
    
    private Set<Analytic<?, ?>> getRequiredAdditionalAnalytics () {
        Set<Analytic<?, ?>> analytics = Sets.newHashSet();
        for (TSSummaryAnalyticColumn<?> col : getColumns()) {
            if (col.getLinker() != null) {
                for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics()) {
                    ResultDictionary.addSetOfRequestedAnalytics(a,  analytics);
                }
            }
        }
        return analytics;
    }
    
    /**
     * Holds one column's evaluation state for the whole period loop, so anything the accumulator
     * instance keeps carries over from one period to the next.
     */
    private class ColumnEvaluator<V> {
    
        private final TSSummaryAnalyticColumn<V> column;
        private final TSAccumulator.TSAccumulatorSimple<V> accumulator;
        private final ItfSinglePeriodReducer<V, V> periodValueReducer; 
        private final TSLinker<LocalDate, String, V> linker;
        
        public ColumnEvaluator (TSSummaryAnalyticColumn<V> column) {
            this.column = column;
            if (column.getAccumulator() != null) {
            	// The simple evaluation instance is taken once per evaluator and reused for every
            	// period; columns without an accumulator keep null here.
            	accumulator = column.getAccumulator().getSimpleEvaluationInstance();
            } else {
            	accumulator = null;
            }
            periodValueReducer = column.getReducer();
            linker = column.getLinker();
        }
        
        @SuppressWarnings("unchecked")
        public void evaluate(SinglePeriod period, SortedMap<LocalDate, EvaluationContext> evals,  
            Map<TimeSeriesRowKey<Object>, Map< TSSummaryAnalyticColumn<?>, Object>> rows, 
            Map< TSSummaryAnalyticColumn<?>, Object> currentRow, double timeWindowInYears) {
            
            V value = null;
            try {
                value = valuatePeriodAndReducer(evals, timeWindowInYears);
            } finally {
                SinglePeriod effectivePeriod = period;
                if (value != null) {
                    if (this.accumulator != null) { 
                        // Before accumulating, a linker accumulator is fed every context of the
                        // period and then the period itself.
                        updateAccumulatorHelper(evals, period, timeWindowInYears);
                        value = linkValueBeforeAccumulation(value, effectivePeriod);
                        PeriodValue<V> periodValue = this.accumulator.accumulate(period, value);
                        if (periodValue == null) {
                            // the period has been consumed in accumulation, so no value goes into the row
                            effectivePeriod = null;
                        } else {
                            // The returned period can differ from the current one, in which case
                            // setRow writes the value into that earlier row instead.
                            effectivePeriod =  periodValue.getPeriod();
                            value = periodValue.getValue();
                        }
                    } else if ((linker != null) 
                        && !isColumnReducible() 
                        && (this.accumulator == null)) {
                        // link the value to the previous trading day of the period
                        value = linker.link(effectivePeriod.getPreviousTradingDay(), value);
                    }
                } else if (this.accumulator != null && linker == null) {
                    // Without a linker a null value is still handed to the accumulator so it sees
                    // every period; with a linker a null value is neither linked nor accumulated.
                    PeriodValue<V> periodValue = this.accumulator.accumulate(period, value);
                    if (periodValue == null) {
                        // the period has been consumed in accumulation, so no value goes into the row
                        effectivePeriod = null;
                    } else {
                        effectivePeriod =  periodValue.getPeriod();
                        value = periodValue.getValue();
                    }
                }
                setRow(value, rows, currentRow, period, effectivePeriod);
            }
        }
        
        public TSSummaryAnalyticColumn<V> getColumn() {
            return column;
        }
        
        private V evaluateReducer(ItfReducibleAnalytic<V, Void> reducerAnalytic, 
            SortedMap<LocalDate, EvaluationContext> evals, double timeWindowInYears) {
            // The reducer receives all dated contexts, the sample frequency and the time window;
            // null fills its Void parameter.
            return reducerAnalytic.reduce(evals, null, tableHelper.getSampleFrequency(), timeWindowInYears);
        }   
        
        private V linkValueBeforeAccumulation (V value, SinglePeriod effectivePeriod) {
            // Links to the previous trading day of the given period; with no linker the value
            // passes through unchanged.
            return linker == null ? value : linker.link(effectivePeriod.getPreviousTradingDay(), value);
        }
        
        private boolean isColumnReducible() {
            return (periodValueReducer != null) 
                || (column.getAnalytic() instanceof ItfReducibleAnalytic) ;
        }
  
        @SuppressWarnings("unchecked")
        private V valuatePeriodAndReducer(SortedMap<LocalDate, EvaluationContext> evals, double timeWindowInYears) {
            V value = null;
            SummaryAnalytic<V> analytic = column.getAnalytic();
            Set<Analytic<?, ?>> checkedAnalytics = Sets.newHashSet();
            TimeSeriesTableHelper.preEvaluateReducibleAnalytics(analytic, evals, 
                null, tableHelper.getSampleFrequency(), timeWindowInYears, checkedAnalytics);
            // Precedence: a reducible analytic reduces the contexts itself; otherwise an explicit
            // reducer combines per-date values; otherwise only the earliest context is evaluated,
            // which in single-date mode is the period's previous trading day. With no contexts the
            // value stays null.
            if (analytic instanceof ItfReducibleAnalytic<?,?> ) {
                ItfReducibleAnalytic<V, Void> reducer = (ItfReducibleAnalytic<V, Void>) analytic;
                // The same analytic instance serves every period, so it is reset with this
                // period's dates before each reduction.
                reducer.reset(evals.keySet());
                value = evaluateReducer(reducer, evals, timeWindowInYears);
            } else if (periodValueReducer != null) {
                periodValueReducer.reset(evals.keySet());
                // A TreeMap keeps per-date values in ascending date order, e.g. three sampling
                // days give three entries, earliest first.
                Map<LocalDate, V> valueByDate = Maps.newTreeMap();
                for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
                    EvaluationContext eval = entry.getValue();
                    V dayValue = eval.evaluate(column.getAnalytic(), null);
                    valueByDate.put(entry.getKey(), dayValue);
                }
                value = periodValueReducer.reduce(valueByDate, timeWindowInYears);
            } else {
                Iterator<Map.Entry<LocalDate, EvaluationContext>> iterator = evals.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<LocalDate, EvaluationContext> entry = iterator.next();
                    EvaluationContext eval = entry.getValue();
                    value = eval.evaluate(column.getAnalytic(), null);
                }
            }
            return value;
        }

        private void updateAccumulatorHelper(SortedMap<LocalDate, EvaluationContext> evals, 
            SinglePeriod period, double timeWindowInYears) {
        	TSAccumulator<?> accumulator =  column.getAccumulator();
            // Only linker accumulators need the per-date contexts; any other accumulator returns
            // immediately.
            if (!(accumulator instanceof TSLinkerAccumulator<?>)) {
                return;
            }
            TSLinkerAccumulator<?> linkderAccumulator =(TSLinkerAccumulator<?>) accumulator;
            for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
                EvaluationContext eval = entry.getValue();
                linkderAccumulator.updateAccumulatorHelper(eval);
            }
            linkderAccumulator.processBeforeAccumulation(period, timeWindowInYears);
        }
        
        private void setRow(V value, Map<TimeSeriesRowKey<Object>, Map< TSSummaryAnalyticColumn<?>, Object>> rows,
        	Map< TSSummaryAnalyticColumn<?>, Object> currentRow, SinglePeriod period, SinglePeriod effectivePeriod) {
            // Same period writes into the current row; a null effective period writes nothing; any
            // other period writes into the row built earlier for it, which rows.get finds only if
            // a key made from that period equals the stored key.
            if (period.equals(effectivePeriod)) {
                currentRow.put(column, value);
            } else if (effectivePeriod != null) { //merge period.  we need to modify the previous row
                TimeSeriesRowKey<Object> key =  new TimeSeriesRowKey<Object>(effectivePeriod, null);
            	rows.get(key).put(column, value);
            }
        }
    }
}
