/*
 * Reduces daily maps of key to return into one map per period, without any time-window
 * annualization. Outside LINEAR scaling, every value is linked with the full Carino log linker and
 * multiplied by the linker's scaled-back weight for the portfolio type. LINEAR scaling just
 * combines the daily maps with Analytics.computeAddition. On the incremental path, reset starts
 * each period: it replaces the inherited linkingResult map and flags a period the log linker does
 * not cover, after which addValueAndReduce ignores input.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Variant of CarinoLinkerReducer whose result is not annualized; linked values are only
 * scaled back with the log linker's scaled-back weight.
 */

public class UnscaledCarinoReducer extends CarinoLinkerReducer {
    /**
     * Set by reset when the log linker is missing or does not cover the period's dates; it blocks
     * addValueAndReduce until the next reset.
     */
    boolean missingDaysInSubperiods;

    public UnscaledCarinoReducer(final CarinoLinker linker, final ReturnScalingType returnScalingType) {
        super(linker, returnScalingType, true);
    }

    /**
     * We create a 1:1 Map with some <S,Double> entry, for example it can be: <ACCOUNT_CODE, PortfolioReturn>
     */
    @Override
    public Map<String, Double> reduce(final Map<LocalDate, Map<String, Double>> entriesByDay,
            final double timeWindowInYears) {
        // branch when return scaling is linear
        if (returnScalingType == ReturnScalingType.LINEAR) {
            return linearReduce(entriesByDay, timeWindowInYears);
        }

        Map<String, Double> result = Maps.newHashMap();

        // Validate the logLinker was instantiated and available
        final CarinoLogLinker logLinker = linker.getLogLinker();
        Preconditions.checkState(logLinker != null, "LogLinker should be pre-built and not null");
        PortfolioType type = linker.getPortfolioType();

        final Set<LocalDate> days = entriesByDay.keySet();

        // Only compute this when the given dates are all covered
        if (!logLinker.isDatesCovered(days)) {
            // An uncovered period yields an empty map rather than null.
            return result;
        }

        for (final Map.Entry<LocalDate, Map<String, Double>> entry : entriesByDay.entrySet()) {
            final LocalDate date = entry.getKey();
            final Map<String, Double> valueToLink = entry.getValue();
            // Each day's whole map is linked in one call and merged into the running result.
            Map<String, Double> linkedValue = logLinker.linkPeriodValues(date, type, valueToLink);
            result = Analytics.computeAddition(result, linkedValue);
        }

        // The scaled-back weight is applied once to the summed map, while addValueAndReduce
        // applies it to each linked value.
        return Analytics.scale(result, logLinker.getScaledBackWeight(linker.getPortfolioType()));
    }

    private Map<String, Double> linearReduce(final Map<LocalDate, Map<String, Double>> entriesByDay,
            double timeWindowInYears) {
        Map<String, Double> result = Maps.newHashMap();
        for (final Map.Entry<LocalDate, Map<String, Double>> entry : entriesByDay.entrySet()) {
            final Map<String, Double> valueToLink = entry.getValue();
            // timeWindowInYears is unused here: the LINEAR result is the plain combination of the
            // daily maps.
            result = Analytics.computeAddition(result, valueToLink);
        }
        return result;
    }

    @Override
    public PortfolioType getPortfolioType() {
        return linker.getPortfolioType();
    }

    @Override
    public void addValueAndReduce(LocalDate date, Map<String, Double> value) {
        if (value == null || missingDaysInSubperiods)
            return;
        if (returnScalingType == ReturnScalingType.LINEAR) {
            linkingResult = Analytics.computeAddition(linkingResult, value);
            return;
        }
        CarinoLogLinker logLinker = linker.getLogLinker();

        for (Map.Entry<String, Double> entry : value.entrySet()) {
            String key = entry.getKey();
            Double v = entry.getValue();

            if (v == null)
                continue;

            PortfolioType type = linker.getPortfolioType();
            // Example: linked values 0.01 and 0.02 for key X on two days, with weight w, leave X
            // at 0.01w + 0.02w. Null entries are skipped, and a key's first value is put rather
            // than added.
            Double linkedValue = logLinker.linkPeriodValue(date, type, v) * logLinker.getScaledBackWeight(type);
            Double t = linkingResult.get(key);
            if (t == null) {
                linkingResult.put(key, linkedValue);
            } else {
                linkingResult.put(key, t + linkedValue);
            }
        }
    }

    @Override
    public Map<String, Double> getReducedValueAndScale(double timeWindowInYears) {
        // Returns the accumulated map as held and ignores the window; it is not weighted again
        // because the weight was applied while adding.
        return linkingResult;
    }

    @Override
    public void reset(Collection<LocalDate> subperiodDates) {
        linkingResult = Maps.newHashMap();
        missingDaysInSubperiods = false;

        // LINEAR never links, so its periods are never flagged as missing.
        if (!ReturnScalingType.LINEAR.equals(returnScalingType)) {
            CarinoLogLinker logLinker = linker.getLogLinker();
            // Only compute this when the given dates are all covered
            if (logLinker == null || !logLinker.isDatesCovered(subperiodDates)) {
                missingDaysInSubperiods = true;
            }
        }
    }

    @Override
    public ItfSinglePeriodReducer<Map<String, Double>, Map<String, Double>> copy() {
        return new UnscaledCarinoReducer(linker, returnScalingType);
    }

    /**
     * @return linker used to create the CarinoLinkerReducer
     */
    @Override
    public CarinoLinker getLinker() {
        return linker;
    }

    @Override
    public String toString() {
        String returnScalingTypeStr = returnScalingType.name();

        return String.format("%s(%s,%s)",
                getClass().getSimpleName(),
                String.valueOf(linker),
                returnScalingTypeStr);
    }

}
