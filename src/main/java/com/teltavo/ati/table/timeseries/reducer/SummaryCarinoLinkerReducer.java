/*
 * Reduces daily Double returns of a period into one value, either in one call through reduce or
 * step by step through reset, addValueAndReduce and getReducedValueAndScale. Outside LINEAR
 * scaling, each daily value is passed through a Carino log linker and the linked values are
 * summed. That linker is chosen once per period as either the full log linker or one restricted to
 * the period's dates. When the time-dependent scaling type for the window is not CUMULATIVE, the
 * sum is multiplied by an annualization factor built from the linking period's portfolio and
 * benchmark returns, which both reduce and reset store in shared fields.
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

/**
 * Links daily returns of a sub period with the Carino log linker, or sums them for LINEAR
 * return scaling, and scales the result according to the time-dependent return scaling type.
 */
public class SummaryCarinoLinkerReducer implements ItfSinglePeriodReducer<Double, Double> {
    protected final CarinoLinker linker;
    protected final ReturnScalingType returnScalingType;
    /**
     * Running sum of the incremental path; cleared by reset.
     */
    protected double linkingResult = 0d;

    /**
     * Portfolio and benchmark returns of the current linking period, set by reset and also
     * overwritten by every covered non-linear reduce; getReducedValueAndScale reads them for its
     * annualization factor.
     */
    private double linkingPeriodPFReturns;
    private double linkingPeriodBMReturns;
    /**
     * Linker for the incremental path, chosen by reset. It stays null before the first reset and
     * after a reset over uncovered dates, and while it is null addValueAndReduce ignores
     * non-linear values.
     */
    private CarinoLogLinker subPeriodLinker;
    private final boolean isSubPeriodAndCumulative_;

    public SummaryCarinoLinkerReducer(CarinoLinker linker) {
        this(linker, ReturnScalingType.CUMULATIVE);
    }

    /**
     * Constructs reducer having
     * @param returnScalingType - ReturnScalingType response
     */
    public SummaryCarinoLinkerReducer(final CarinoLinker linker, ReturnScalingType returnScalingType) {
        this(linker, returnScalingType, false);
    }

    /**
     * Constructs reducer having
     * @param returnScalingType - ReturnScalingType response
     * @param isSubPeriodAndCumulative - when true, 'reduce' and the accumulating methods
     * (addValueAndReduce, reset) link with the full log linker; when false, with the log linker
     * of the given sub period
     */
    public SummaryCarinoLinkerReducer(final CarinoLinker linker, final ReturnScalingType returnScalingType,
                                      boolean isSubPeriodAndCumulative) {
        Preconditions.checkNotNull(returnScalingType, "Return scaling type should not be null");
        // The condition reduces to this: a null linker is accepted only with LINEAR scaling, whose
        // reduce and accumulation branches do not use it; otherwise IllegalStateException is
        // thrown.
        Preconditions.checkState((linker == null && returnScalingType == ReturnScalingType.LINEAR) || linker != null,
                "Linker should not be null");
        this.linker = linker;
        this.returnScalingType = returnScalingType;
        this.isSubPeriodAndCumulative_ = isSubPeriodAndCumulative;
    }

    /**
     * Implementation of ItfSinglePeriodReducer<T,V>.reduce
     */
    @Override
    public Double reduce(final Map<LocalDate, Double> entriesByDay, final double timeWindowInYears){
        // branch when return scaling is linear
        if(returnScalingType == ReturnScalingType.LINEAR) {
            // LINEAR sums the non-null values and always divides by the window, whatever the
            // time-dependent scaling type.
            return linearReduce(entriesByDay, timeWindowInYears);
        }

        // Validate the logLinker was instantiated and available
        final CarinoLogLinker logLinker = linker.getLogLinker();
        Preconditions.checkState(logLinker != null, "LogLinker should be pre-built and not null");
        PortfolioType type = linker.getPortfolioType();

        final Set<LocalDate> days = entriesByDay.keySet();
        
        // Only compute this when the given dates are  all covered
        if (!logLinker.isDatesCovered(days)) {
            // Null, not zero, marks a period whose days the log linker does not cover.
            return null;
        }

        // A local linker, so the one-shot path leaves the field used by addValueAndReduce
        // untouched.
        final CarinoLogLinker subPeriodLinker = isSubPeriodAndCumulative_
                                              ? logLinker
                                              : logLinker.getSubperiodLinker(entriesByDay.keySet());

        double result = 0d;
        for (final Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
            final LocalDate date = entry.getKey();
            final Double valueToLink = entry.getValue();
            if(valueToLink == null) {
                continue;
            }

            Double linkedValue = subPeriodLinker.linkPeriodValue(date, type, valueToLink);
            result += linkedValue;
        }

        // Overwrites the returns that getReducedValueAndScale also reads, so a reduce between
        // reset and reading changes the annualization of the incremental result.
        linkingPeriodPFReturns = subPeriodLinker.getLinkingPeriodPFReturns();
        linkingPeriodBMReturns = subPeriodLinker.getLinkingPeriodBMReturns();

        ReturnScalingType returnScaling = getReturnScalingType(timeWindowInYears);
        if (returnScaling != ReturnScalingType.CUMULATIVE){
            // Annualization factor from the portfolio and benchmark returns of the linking period
            // and the window length.
            double annualizedFactor = CarinoLinkerReducer.getAnulaizedReturnScaling(
                    linkingPeriodPFReturns,
                    linkingPeriodBMReturns,
                    timeWindowInYears,
                    linker.getPortfolioType());
            result *= annualizedFactor;
        }

        return result;
    }

    private Double linearReduce(final Map<LocalDate, Double> entriesByDay, double timeWindowInYears) {
        double result = 0d;
        for (final Map.Entry<LocalDate, Double> entry : entriesByDay.entrySet()) {
            final Double valueToLink = entry.getValue();
            if(valueToLink == null) {
                continue;
            }
            result += valueToLink;
        }
        // Example: values 0.01, null and 0.02 over a window of 0.5 years give 0.03 / 0.5 = 0.06.
        return 1.0 / timeWindowInYears * result;
    }

    public double getLinkingPeriodPFReturns() {
        return linkingPeriodPFReturns;
    }

    public double getLinkingPeriodBMReturns() {
        return linkingPeriodBMReturns;
    }

    public PortfolioType getPortfolioType(){
        return linker.getPortfolioType();
    }
	
    public ReturnScalingType getReturnScalingType(final double timeWindowInYears) {
        return ReturnScalingType.getTimeDependentReturnScaling(returnScalingType, timeWindowInYears);
    }

    public boolean isSubPeriodAndCumulative() {
        return isSubPeriodAndCumulative_;
    }

    @Override
    public void addValueAndReduce(LocalDate date, Double value) {
        if (value == null) {
            return;
        }
        // LINEAR adds raw values and needs no linker.
        if (returnScalingType == ReturnScalingType.LINEAR) {
            linkingResult += value;
            return;
        }

        if(subPeriodLinker == null) {
            return;   
        }

        PortfolioType type = linker.getPortfolioType();
        Double linkedValue = subPeriodLinker.linkPeriodValue(date, type, value);
        linkingResult += linkedValue;
    }

    @Override
    public Double getReducedValueAndScale(double timeWindowInYears) {
        ReturnScalingType returnScaling = getReturnScalingType(timeWindowInYears);
        if (returnScaling != ReturnScalingType.CUMULATIVE){
            // LINEAR divides by the window, so a sum of 0.03 over 2 years gives 0.015; otherwise
            // the factor uses the returns captured by the last reset or covered reduce.
            double annualizedFactor = (returnScalingType == ReturnScalingType.LINEAR)
                                    ? 1.0 / timeWindowInYears
                                    : CarinoLinkerReducer.getAnulaizedReturnScaling(
                                        linkingPeriodPFReturns,
                                        linkingPeriodBMReturns,
                                        timeWindowInYears,
                                        linker.getPortfolioType());
            return linkingResult * annualizedFactor;
        } else{
            return linkingResult;
        }
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        if (linker != null) {
            CarinoLogLinker logLinker = linker.getLogLinker();
            // Uncovered dates leave subPeriodLinker null so the period's values are skipped; the
            // stored returns are refreshed only when the dates are covered.
            if (!logLinker.isDatesCovered(subPeriodDates)) {
                subPeriodLinker = null;
            } else {
                subPeriodLinker = isSubPeriodAndCumulative_
                                ? logLinker
                                : logLinker.getSubperiodLinker(subPeriodDates);
                linkingPeriodPFReturns = subPeriodLinker.getLinkingPeriodPFReturns();
                linkingPeriodBMReturns = subPeriodLinker.getLinkingPeriodBMReturns();
            }
        }
        linkingResult = 0d;
    }

    @Override
    public ItfSinglePeriodReducer<Double, Double> copy() {
        // The copy shares the linker but starts with its own empty state, and it needs reset
        // before it accumulates non-linear values.
        return new SummaryCarinoLinkerReducer(linker, returnScalingType, isSubPeriodAndCumulative_);
    }

    /**
     * @return linker used to create the SummaryCarinoLinkerReducer
     */
    public CarinoLinker getLinker() {
        return linker;
    }

    @Override
    public String toString() {
        String subPeriodAndCumulative = isSubPeriodAndCumulative_ ? "subPeriodAndCumulative" : "!subPeriodAndCumulative";
        return String.format("%s(%s,%s,%s)", getClass().getSimpleName(), String.valueOf(linker), returnScalingType,
                subPeriodAndCumulative);
    }
}
