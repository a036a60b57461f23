/*
 * Builds a time-series attribution table with one row per currency per reporting sub-period, each
 * cell a double for one column. evaluateAll gathers the analytics that the columns and their
 * linkers need into a result dictionary and wraps each column in an evaluator. It then walks the
 * report sub-periods in order: it collects the period's dates, resets every reducer, evaluates
 * every column on every date, and reduces and accumulates the period's results. A failing column
 * is caught and added to the inherited exceptions list, and evaluation carries on. When all
 * sub-periods are done, setCurrencyValues turns the per-period, per-column name-to-value maps into
 * the colValues rows that getRowKeys and getRow read.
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
import com.teltavo.model.currency.Currency;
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

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TSReturnsPACurrencyTable extends AbstractTable<TimeSeriesRowKey<Currency>, TSReturnsPAColumn> {
    /**
     * Orders row keys by the start of their period, then by currency.
     */
    public static final Comparator<TimeSeriesRowKey<Currency>> PERIOD_START_DATE_COMPARATOR = new Comparator<TimeSeriesRowKey<Currency>>() {
        @Override
        public int compare(TimeSeriesRowKey<Currency> k1, TimeSeriesRowKey<Currency> k2) {
            // Rows are ordered first by period start; a tie on period start falls back to
            // Currency's own compareTo, so rows within one period sort by currency.
            int c = k1.getKeyPeriod().getStartOfPeriod().compareTo(k2.getKeyPeriod().getStartOfPeriod());
            if (c == 0) {
                c = k1.getKeyObject().compareTo(k2.getKeyObject());
            }
            return c;
        }
    };

    private final static Logger LOG = Logger.getLogger(TSReturnsPACurrencyTable.class);
    private final PATableConfiguration config;
    /**
     * Insertion-ordered, so row keys come back in the order setCurrencyValues adds them. It stays
     * empty until evaluation runs, and also when there are no sub-periods.
     */
    private final Map<TimeSeriesRowKey<Currency>, Map<TSReturnsPAColumn, Double>> colValues = Maps.newLinkedHashMap();
    private final TimeSeriesTableHelper tableHelper;

    private final TimeSeriesContext context;

    public TSReturnsPACurrencyTable(PATableConfiguration config, TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException {
        super(config.getColumns());
        this.config = config;
        // The helper supplies the sub-periods, trading dates, sample frequency, linkers and
        // interruption checks used throughout evaluation.
        this.tableHelper = new TimeSeriesTableHelper(context, tsReportParams, priceChecker);
        this.context = context;
    }

    @Override
    public Table.Row<TimeSeriesRowKey<Currency>> getRow(TimeSeriesRowKey<Currency> key) {
        // Builds one value per configured column, in column order. A value is null when the key
        // has no stored values or the column has none for that key.
        List<Object> colValues = Lists.newArrayList();
        Map<TSReturnsPAColumn, Double> columnValues = this.colValues.get(key);

        for(TSReturnsPAColumn col : this.getColumns()) {
            Double val = null;
            if(columnValues != null) {
                val = columnValues.get(col);
            }
            colValues.add(val);
        }

        Currency currency = key.getKeyObject();
        return new DefaultRow<TimeSeriesRowKey<Currency>>(key, currency.getDescription(), colValues);
    }

    @Override
    public Set<TimeSeriesRowKey<Currency>> getRowKeys() {
        return colValues.keySet();
    }

    @Override
    public boolean isTreeTable() {
        return true;
    }

    public TimeSeriesPeriodData getTimeSeriesPeriodData() {
        return tableHelper.getReportPeriods();
    }

    /**
     * dayIndex is threaded through the loop: each call to getSamplingPeriodPrevTradingDays starts
     * from the index the previous sub-period returned, so sub-periods must be visited in the
     * helper's order.
     */
    private void evalualteSubPeriods(ResultDictionary resultDictionary, List<TSReturnPAColumnEvaluator> columnEvaluators) throws InterruptedException {
        Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues = Maps.newHashMap();
        int dayIndex = 0;

        
        // Linkers are set up once, before any sub-period, and share the table's exceptions list.
        tableHelper.initializeLinkers(resultDictionary, getColumns(), exceptions);
        
        for(SinglePeriod period : tableHelper.getReportSubPeriods()) {
            tableHelper.checkTableEvaluationInterruppted();

            Map<TSReturnsPAColumn, Map<String, Double>> columnValues = Maps.newHashMap();
            // The period's map is registered before it is filled, so reduceAndAccumulate sees both
            // this period's values and all earlier, complete periods.
            periodValues.put(period, columnValues);

            List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
            dayIndex = tableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);

            for(TSReturnPAColumnEvaluator col : columnEvaluators) {
                // Resetting with this period's dates stops reducer state from the previous
                // sub-period from leaking into this one.
                col.resetReducer(datesInCurrentPeriod);
            }

            handleSubPeridDays(datesInCurrentPeriod, period, resultDictionary, columnEvaluators);
            // The year fraction comes from the sample frequency and the number of dates actually
            // found in the period.
            double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(tableHelper.getSampleFrequency(), datesInCurrentPeriod.size());

            reduceAndAccumulate(period, columnEvaluators, periodValues, columnValues, timeWindowInYears);
        }

        setCurrencyValues(periodValues);
    }

    private void reduceAndAccumulate(SinglePeriod period, List<TSReturnPAColumnEvaluator> columnEvaluators,
            Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues,
            Map<TSReturnsPAColumn, Map<String, Double>> columnValues, double timeWindowInYears) {

        // Each column is reduced on its own, so one failure is recorded and the remaining columns
        // still get values for this period.
        for(TSReturnPAColumnEvaluator col : columnEvaluators) {
            try {
                col.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
            } catch(EvaluationException e) {
                e.setColumn(col.getColumn());
                exceptions.add(new TimeSeriesEvaluationException(e, context, period, col.getColumn()));
            } catch (Exception e) {
                // A non-evaluation failure has no day of its own here, so the period's previous
                // trading day is used as its date.
                exceptions.add(new TimeSeriesEvaluationException(e, context, period.getPreviousTradingDay(), period, col.getColumn()));
            }
        }
    }

    @Override
    protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
        // With no sub-periods nothing is logged or built, and the table has no rows.
        if(tableHelper.getNoOfReportSubPeriods() == 0) return; // Short-circuit for zero sub-periods.
        LOG.info("start evaluating table");
        ResultDictionary resultDictionary = buildResultDictionary();
        List<TSReturnPAColumnEvaluator> columnEvaluators = buildColumnEvaluators();
        evalualteSubPeriods(resultDictionary, columnEvaluators);
        LOG.info("done evaluating table");
    }

    private void handleSubPeridDays(List<LocalDate> datesInCurrentPeriod, SinglePeriod period,
            ResultDictionary resultDictionary, List<TSReturnPAColumnEvaluator> columnEvaluators) throws InterruptedException {

        // One holder is shared by every column and every date of this sub-period; a fresh one is
        // made for the next period.
        ReturnsPAHolder paHolder = createPerfAttHolder();
        for(LocalDate date : datesInCurrentPeriod) {
            tableHelper.checkTableEvaluationInterruppted();
            // Each date gets its own EvaluationContext, built from that date's point-in-time
            // context and filled from the result dictionary.
            EvaluationContext eval = updatePeriodContext(date, period, resultDictionary);
            for(TSReturnPAColumnEvaluator col : columnEvaluators) {
                evaluateOneColumn(col, eval, paHolder, period, date);
            }
        }
    }

    /**
     * Returns true only when the day evaluated without throwing. An EvaluationException is wrapped
     * with the period, while any other exception is wrapped with the exact failing date.
     */
    private boolean evaluateOneColumn(TSReturnPAColumnEvaluator col, EvaluationContext eval, ReturnsPAHolder paHolder, SinglePeriod period, LocalDate date) {
        TSReturnsPAColumn column = col.getColumn();
        try {
            col.evaluateOneDay(date, eval, paHolder, tableHelper.getSampleFrequency());
        } catch(EvaluationException e) {
            e.setColumn(col.getColumn());
            exceptions.add(new TimeSeriesEvaluationException(e, context, period, col.getColumn()));
            return false;
        } catch (Exception e) {
            exceptions.add(new TimeSeriesEvaluationException(e, context, date, period, column));
            return false;
        }
        return true;
    }

    private EvaluationContext updatePeriodContext(LocalDate date, SinglePeriod period, ResultDictionary resultDictionary) {
        EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tableHelper.getPriceChecker());
        resultDictionary.populateEvaluationContext(eval, date, false);
        return eval;
    }

    private ReturnsPAHolder createPerfAttHolder() {
        return new ReturnsPAHolder(config.getClassification(), config.isWithMultiCurrency());
    }

    private ResultDictionary buildResultDictionary() {
        // The requested analytics are the columns' own analytics plus everything their linkers
        // require.
        Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(getColumns());
        requestedAnalytics.addAll(getRequiredLinkerAnalytics());
        ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(context, tableHelper.getTsReportParams(), tableHelper.getSamplePeriods());

        resultDictBuilder.findMatches(requestedAnalytics , createPerfAttHolder());

        // A second lookup, with its own fresh holder, adds the attribution scheme for the
        // configured classification before the dictionary is built.
        return resultDictBuilder.findMatches(new AttributionSchemeAnalytic(config.getClassification()), createPerfAttHolder()).build();
    }

    /**
     * A key counts as a currency only when it is exactly three characters long; a five-character
     * key, for example, is skipped.
     */
    private boolean isCurrencyName(String symbol) {
        return symbol.length() == 3;
    }

    private void setCurrencyValues(Map<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> periodValues) {

        for(Map.Entry<SinglePeriod, Map<TSReturnsPAColumn, Map<String, Double>>> entry : periodValues.entrySet()) {
            // The TreeSet sorts the names, so within one period rows are added in alphabetical
            // order. Periods themselves follow the iteration order of periodValues, which is a
            // HashMap.
            Set<String> currencies = Sets.newTreeSet();
            SinglePeriod period = entry.getKey();
            Map<TSReturnsPAColumn, Map<String, Double>> columnValues = entry.getValue();
            // Currency names are taken only from the first column map the iterator yields. A name
            // that appears only in other columns gets no row, and a column lacking a listed
            // currency stores null.
            Iterator<Map<String, Double>> iterator = columnValues.values().iterator();
            if(iterator.hasNext()) {
                Map<String, Double> currencyValues = iterator.next();
                for(String currencyName : currencyValues.keySet()) {
                    if(isCurrencyName(currencyName)) {
                        currencies.add(currencyName);
                    }
                }
            }

            for(String currency : currencies) {
                // The same name is passed as both Currency arguments.
                TimeSeriesRowKey<Currency> rowKey = new TimeSeriesRowKey<Currency>(period, new Currency(currency, currency));

                for(Map.Entry<TSReturnsPAColumn, Map<String, Double>> e : columnValues.entrySet()) {
                    Map<TSReturnsPAColumn, Double> valueByCol = colValues.get(rowKey);
                    if(valueByCol == null) {
                        valueByCol = Maps.newHashMap();
                        colValues.put(rowKey, valueByCol);
                    }
                    valueByCol.put(e.getKey(), e.getValue().get(currency));
                }
            }
        }
    }

    public void evaluateAll() throws InterruptedException {
        evaluateAll(null);
    }

    /**
     * Columns without a linker contribute nothing; each linker's required analytic is expanded
     * through addSetOfRequestedAnalytics.
     */
    private Set<Analytic<?, ?>> getRequiredLinkerAnalytics() {
        Set<Analytic<?, ?>> analytics = Sets.newHashSet();
        for (TSReturnsPAColumn col : this.getColumns()) {
            if (col.getLinker() != null) {
                for (Analytic<?, ?> analytic : col.getLinker()
                        .getRequiredAnalytics()) {
                    ResultDictionary.addSetOfRequestedAnalytics(analytic, analytics);
                }
            }
        }
        return analytics;
    }

    /**
     * Builds one evaluator per column, in column order, matching the order used when columns are
     * evaluated and reduced.
     */
    private List<TSReturnPAColumnEvaluator> buildColumnEvaluators() {
        List<TSReturnPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(getColumnCount());
        for(TSReturnsPAColumn col : getColumns()) {
            evaluators.add(new TSReturnPAColumnEvaluator(col));
        }

        return evaluators;
    }

}
