/*
 * Reduces daily Double returns of a period into one sum that is scaled only by the Carino log
 * linker's scaled-back weight, never by the time window. Outside LINEAR scaling, each value is
 * linked with the full log linker rather than a sub-period one; LINEAR scaling returns the plain
 * sum. Its reset replaces the parent's, so the incremental path keeps only linkingResult and a
 * missing-days flag. getReducedValueAndScale applies the weight when the result is read.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class UnscaledSummaryCarinoReducer extends SummaryCarinoLinkerReducer implements ItfSinglePeriodReducer<Double, Double> {
    /**
     * True after a reset over dates the log linker does not cover, or when there is no log linker;
     * values are then ignored and the result is null.
     */
    private boolean missingDaysInSubperiods = false;

    public UnscaledSummaryCarinoReducer(final CarinoLinker linker, final ReturnScalingType returnScalingType) {
        super(linker, returnScalingType, true);
    }

    /**
     * Implementation of ItfSinglePeriodReducer<T,V>.reduce
     */
    @Override
    public Double reduce(final Map<LocalDate, Double> entriesByDay, final double timeWindowInYears){
        // branch when return scaling is linear
        if(ReturnScalingType.LINEAR.equals(returnScalingType)) {
            // Unlike the parent, the LINEAR sum is not divided by the window: 0.01, null and 0.02
            // give 0.03.
            return linearReduce(entriesByDay);
        }

        // Validate the logLinker was instantiated and available
        final CarinoLogLinker logLinker = linker.getLogLinker();
        Preconditions.checkState(logLinker != null, "LogLinker should be pre-built and not null");
        PortfolioType type = linker.getPortfolioType();

        final Set<LocalDate> days = entriesByDay.keySet();

        // Only compute this when the given dates are  all covered
        if (!logLinker.isDatesCovered(days)) {
            // Null marks an uncovered period, matching the result of the incremental path.
            return null;
        }

        double result = 0d;
        for (final Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
            final LocalDate date = entry.getKey();
            final Double valueToLink = entry.getValue();
            if(valueToLink == null) {
                continue;
            }

            Double linkedValue = logLinker.linkPeriodValue(date, type, valueToLink);
            result += linkedValue;
        }

        // The weight multiplies the whole sum once; the parent's stored portfolio and benchmark
        // returns are neither read nor updated.
        return result * logLinker.getScaledBackWeight(type);
    }

    private Double linearReduce(final Map<LocalDate, Double> entriesByDay) {
        double result = 0d;
        for (final Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
            final Double valueToLink = entry.getValue();
            if(valueToLink == null) {
                continue;
            }
            result += valueToLink;
        }

        return result;
    }

    @Override
    public PortfolioType getPortfolioType() {
        return linker.getPortfolioType();
    }

    @Override
    public void addValueAndReduce(LocalDate date, Double value) {
        // nothing to link when the sub period is not covered by the log linker
        if (value == null || missingDaysInSubperiods) {
            return;
        }

        if (ReturnScalingType.LINEAR.equals(returnScalingType)) {
            linkingResult += value;
            return;
        }

        PortfolioType type = linker.getPortfolioType();
        // The log linker is fetched on every call; when the flag is clear, reset has already
        // confirmed that it exists.
        Double linkedValue = linker.getLogLinker().linkPeriodValue(date, type, value);
        linkingResult += linkedValue;
    }

    @Override
    public Double getReducedValueAndScale(double timeWindowInYears) {
        if (missingDaysInSubperiods) {
            return null;
        }

        if(!ReturnScalingType.LINEAR.equals(returnScalingType)) {
            // The weight is applied at read time to the running sum, so the stored sum stays
            // unweighted.
            return linkingResult * linker.getLogLinker().getScaledBackWeight(linker.getPortfolioType());
        } else {
            return linkingResult;
        }
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        // Does not call the parent reset, so the parent's sub-period linker and stored returns are
        // left as they were.
        linkingResult = 0d;
        missingDaysInSubperiods = false;

        if(!ReturnScalingType.LINEAR.equals(returnScalingType)) {
            CarinoLogLinker logLinker = linker.getLogLinker();
            if(logLinker==null || !logLinker.isDatesCovered(subPeriodDates)) {
                missingDaysInSubperiods = true;
            }
        }
    }

    @Override
    public ItfSinglePeriodReducer<Double, Double> copy() {
        return new UnscaledSummaryCarinoReducer(linker, returnScalingType);
    }

    /**
     * @return linker used to create the SummaryCarinoLinkerReducer
     */
    @Override
    public CarinoLinker getLinker() {
        return linker;
    }

    @Override
    public String toString() {
        return String.format("%s(%s,%s)", getClass().getSimpleName(), String.valueOf(linker), returnScalingType);
    }
}
