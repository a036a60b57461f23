/*
 * An unchecked exception recording which time-series context, period and column failed, always
 * holding an EvaluationException. Two constructors wrap an EvaluationException directly. The third
 * turns any exception into a new EvaluationException at the date's point-in-time context. Messages
 * read date in yyyyMMdd, column name, analytic and the original message, joined by bars; the date
 * and column parts are left out when null.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.Column;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.timeseries.SinglePeriod;

import org.joda.time.LocalDate;

/**
 * Essentially a wrapper for <code>EvaluationException</code> to document the TimeSeriesContext, LocalDate and possibly Column
 */
public class TimeSeriesEvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final TimeSeriesContext context;
    private final SinglePeriod period;
    private final EvaluationException evalEx;


    public TimeSeriesEvaluationException(EvaluationException e, TimeSeriesContext context, SinglePeriod period) {
        this(e, context, period, null);
    }

    /**
     *
     * @param e wrapped exception
     * @param context context
     * @param period main or sub-period
     * @param column failing column, may be null
     */
    public TimeSeriesEvaluationException(EvaluationException e, TimeSeriesContext context, SinglePeriod period, Column<?> column) {
        super(getMessage(e, context, period, column), e);
        this.context = context;
        this.period = period;
        this.evalEx = e;
    }

    public TimeSeriesEvaluationException(Exception e, TimeSeriesContext context, LocalDate date, SinglePeriod period, Column<?> column) {
        super(getMessage(e, context, date, column), e);
        this.context = context;
        this.period = period;
        // This path needs a non-null context and column, since it calls
        // getPointInTimeContext(date) and column.getAnalytic(). The new EvaluationException copies
        // only the message, and the original stays as the cause.
        this.evalEx = new EvaluationException(e.getMessage(), context.getPointInTimeContext(date), column.getAnalytic());
        this.evalEx.setColumn(column);
    }

    public TimeSeriesContext getTimeSeriesContext() {
        return context;
    }

    public SinglePeriod getPeriod() {
        return period;
    }

    public EvaluationException getEvalEx() {
        return evalEx;
    }

    private static String getMessage(Exception e, TimeSeriesContext context, SinglePeriod period, Column<?> column) {
        // For the period-based constructors, the message date is the period's previous trading
        // day. A null period gives a message with no date prefix.
        final LocalDate preVTradingDay = period != null ? period.getPreviousTradingDay() : null;
        return getMessage(e, context, preVTradingDay, column);
    }

    private static String getMessage(Exception e, TimeSeriesContext context, LocalDate date, Column<?> column) {
        StringBuilder sb = new StringBuilder();
        Analytic<?, ?> analytic = null;
        if(date != null) {
            sb.append(date.toString("yyyyMMdd")).append("|");
        }

        if(column != null) {
            sb.append(column.getName()).append("|");
            analytic = column.getAnalytic();
        }

        // An EvaluationException's catalog instance replaces the column's analytic in the message.
        if(e instanceof EvaluationException) {
            analytic = ((EvaluationException) e).getCatalogInstance();
        }
        // With no column and a plain exception, the analytic part prints as null. For example, a
        // null date, a column named Ret and the message boom give "Ret|<analytic>|boom".
        sb.append(analytic).append("|").append(e.getMessage());
        return sb.toString();
    }
}
