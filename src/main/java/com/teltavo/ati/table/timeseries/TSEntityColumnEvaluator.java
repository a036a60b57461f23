package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.table.TimeSeriesColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.TSLinkerAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.enums.Frequency;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * 
 * Hold the evaluation logic of a single column in Timeseries entity table. handle the different evaluation modes, accumualtion ,linking and reducing
 * 
 *
 * @param <C> column type
 */
public class TSEntityColumnEvaluator<H, C extends TimeSeriesColumn<? extends Analytic<Map<String, Double>, H>>> {

    /** accumulator to handle date evaluation and return period results order map **/
    private final TSAccumulator.TSAccumulatorMap<String, Double> accumulator;

    /** reducer for column to used within subperiod dates, used for reducing , e.g on average for every sub date once **/
    private final TSRiskFactorTablePeriodReducer periodValueReducer;

    /** linker for column to be used on the entire subperiod date range **/
    private final TSLinker<LocalDate, String, Double> linker;

    /** the column referenced **/
    private final C column;

    /**
     * Carried from period to period. When an accumulator is set and no value arrives, this
     * previous value is reused.
     */
    private Map<String, Double> lastPeriodValue;

    /**
     * Overwritten on every setValueToReducer call, so after a period it holds the last date's
     * value, which may be null.
     */
    private Map<String, Double> lastSubperiodDayValue;

    public TSEntityColumnEvaluator(C column) {
        this.column = column;

        // create the accumulator instance for column to be used within a report instance
        if (column.getAccumulator() != null) {
            // accumulate is called on this instance, while processBeforeAccumulation is called on
            // the column's own accumulator.
            this.accumulator = column.getAccumulator().getMapEvaluationInstance();
        } else {
            this.accumulator = null;
        }
        this.periodValueReducer = column.getReducer();
        this.linker = column.getLinker();
    }

    public C getColumn() {
        return column;
    }

    /**
     * Last step of the evaluation. the evaluation result is the mapping from subperiod to sample period. need to decide the target between the evaluated values or the
     * reduced values. Takes the reduced value and set the period and prev period value instances.
     * 
     * @param period
     * @param v
     * @param rows
     * @param currentRow
     */
    private void handleReducedSubperiodValue(final SinglePeriod period, final Map<String, Double> v, final Map<SinglePeriod, Map<C, Map<String, Double>>> rows,
            final Map<C, Map<String, Double>> currentRow, double timeWindowInYears) {

        Map<String, Double> value = v;

        SinglePeriod effectivePeriod = period;

        if (value != null) { // we already waived non successful linker before

            if (this.accumulator != null) {
                TSAccumulator<?> accumulator = this.column.getAccumulator();
                if (accumulator instanceof TSLinkerAccumulator) {
                    ((TSLinkerAccumulator) accumulator).processBeforeAccumulation(period, timeWindowInYears);
                }
                // link value to the prev trading day
                value = linkValueBeforeAccumulation(value, effectivePeriod);

                PeriodValue<Map<String, Double>> periodValue = evaluateAccumulation(value, effectivePeriod);
                // update accumualted
                if (periodValue == null) {
                    // A null result from the accumulator clears the effective period, so setRow
                    // writes nothing, and the previous period's value is carried forward below.
                    effectivePeriod = null;
                    value = null;
                } else {
                    effectivePeriod = periodValue.getPeriod();
                    value = periodValue.getValue();
                }
            } else if (this.linker != null && !isColumnReducible() && this.accumulator == null) {
                value = linker.link(effectivePeriod.getPreviousTradingDay(), value);
            }
        }

        // if value is null try to fetch value from previous period
        if (value == null && this.accumulator != null) {
            // The reused value becomes lastPeriodValue again, so it carries forward across
            // consecutive empty periods.
            value = this.lastPeriodValue;
        }

        setRow(value, rows, currentRow, period, effectivePeriod);
        this.lastPeriodValue = value;

    }

    /**
     * push a new value to reducer, called subperiod after subperiod, and nested by dates
     * 
     * @param date
     * @param value
     */
    protected void setValueToReducer(LocalDate date, Map<String, Double> value) {
        if (this.periodValueReducer != null) {
            this.periodValueReducer.addValueAndReduce(date, value);
        }
        this.lastSubperiodDayValue = value;
    }

    /**
     * reset column reducer, called per subperiod
     * 
     * @param dates
     */
    protected void resetReducer(Collection<LocalDate> dates) {
        if (this.periodValueReducer != null) {
            this.periodValueReducer.reset(dates);
        }
        C column = getColumn();
        Analytic<Map<String, Double>, H> analytic = column.getAnalytic();
        if (analytic instanceof ItfReducibleAnalytic) {
            ((ItfReducibleAnalytic) analytic).reset(dates);
        }

        // Cleared so that a period with no dates does not reuse the previous period's last day
        // value.
        this.lastSubperiodDayValue = null;
    }

    /**
     * evaluate a single date
     * 
     * @param date
     * @param eval
     * @param helper
     * @param samplingFrequency
     */
    protected void evaluateOneDay(LocalDate date, EvaluationContext eval, H helper, Frequency samplingFrequency) {
        C column = getColumn();
        // filter out linker that not support this date
        if (TimeSeriesTableHelper.isLinkerFailed(column)) {
            return;
        }
        TSAccumulator<?> accumulator = this.column.getAccumulator();
        if (accumulator instanceof TSLinkerAccumulator) {
            ((TSLinkerAccumulator) accumulator).updateAccumulatorHelper(eval);
        }
        Analytic<Map<String, Double>, H> analytic = column.getAnalytic();
        // A reducible analytic reduces internally and bypasses setValueToReducer, so
        // lastSubperiodDayValue stays null for it.
        if (analytic instanceof ItfReducibleAnalytic) {
            ((ItfReducibleAnalytic) analytic).addValueAndReduce(date, eval, helper, samplingFrequency);
        } else {
            Map<String, Double> dayValue = eval.evaluate(analytic, helper);

            setValueToReducer(date, dayValue);
        }
    }

    /**
     * Takes the reduced value of the subperiod (or the last day value when there is no reduction) and passes it on to
     * linking and accumulation.
     * 
     * @param period
     * @param rows
     * @param currentRow
     * @param timeWindowInYears
     */
    @SuppressWarnings("unchecked")
    protected void finalReduceAndAccumlate(SinglePeriod period, Map<SinglePeriod, Map<C, Map<String, Double>>> rows, Map<C, Map<String, Double>> currentRow,
            double timeWindowInYears) {

        C column = getColumn();

        // waiving non successful linker the flow in place should waive the analtyic calculation but to keep to style of
        // column evaluation the waiving is in place here
        if (TimeSeriesTableHelper.isLinkerFailed(column)) {
            return;
        }
        Analytic<Map<String, Double>, H> analytic = column.getAnalytic();
        Map<String, Double> value = this.lastSubperiodDayValue;
        // Precedence: the reducible analytic first, then the column reducer, then the last day
        // value.
        if (analytic instanceof ItfReducibleAnalytic) {
            value = (Map) ((ItfReducibleAnalytic) analytic).getReducedValueAndScale(timeWindowInYears);
        } else if (this.periodValueReducer != null) {
            value = this.periodValueReducer.getReducedValueAndScale(timeWindowInYears);
        }

        handleReducedSubperiodValue(period, value, rows, currentRow, timeWindowInYears);

    }

    private Map<String, Double> linkValueBeforeAccumulation(Map<String, Double> value, SinglePeriod effectivePeriod) {
        // Values are linked to the previous trading day of the period passed in.
        return this.linker == null ? value : linker.link(effectivePeriod.getPreviousTradingDay(), value);
    }

    private boolean isColumnReducible() {
        return this.periodValueReducer != null || (this.column.getAnalytic() instanceof ItfReducibleAnalytic);
    }

    /**
     * Accumulates the value for the period; returns the accumulated value with its effective period, or null if there
     * is nothing to set.
     * 
     * @param analyticValue
     * @param period
     * @return
     */
    private PeriodValue<Map<String, Double>> evaluateAccumulation(Map<String, Double> analyticValue, SinglePeriod period) {

        Map<String, Double> value = analyticValue;
        return (accumulator.accumulate(period, value));
    }

    /**
     * @param value
     * @param rows
     * @param currentRow
     */
    private void setRow(final Map<String, Double> value, final Map<SinglePeriod, Map<C, Map<String, Double>>> rows, final Map<C, Map<String, Double>> currentRow,
            final SinglePeriod period, SinglePeriod effectivePeriod) {

        if (value != null) {
            // A value whose effective period differs from the current one is written into that
            // other period's row.
            if (period.equals(effectivePeriod)) {
                currentRow.put(this.column, value);
            } else if (effectivePeriod != null) {
                // rows must already hold a map for effectivePeriod; the table puts each period's
                // map before evaluating it.
                rows.get(effectivePeriod).put(this.column, value);
            }

        }
    }

}
