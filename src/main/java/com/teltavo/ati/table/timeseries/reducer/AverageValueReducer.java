package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Mean of values. A null is skipped, or, if defaultValueForNull is set, it is replaced by that
 * value and counted as a period. With default 0, the values 2, null, 4 give 6 / 3 = 2; without a
 * default they give 6 / 2 = 3.
 */
public class AverageValueReducer implements ItfSinglePeriodReducer<Double, Double> {

    private double periodCount;
    private double valueSum;
    private final Double defaultValueForNull;

    public AverageValueReducer(Double defaultValueForNull) {
        this.defaultValueForNull = defaultValueForNull;
    }

    public AverageValueReducer() {
        this.defaultValueForNull = null;
    }

    @Override
    public Double reduce(Map<LocalDate, Double> periodValues, double timeWindowInYears) {
        Preconditions.checkNotNull(periodValues, "AverageValueReducer period values cannot be null.");
        Double absNetValue = 0d;
        // This local shadows the field, so reduce leaves the incremental state untouched.
        int periodCount = 0;
        for (Map.Entry<LocalDate, Double> entry : periodValues.entrySet()) {
            Double value = entry.getValue();
            if (value != null) {
                periodCount++;
                absNetValue += value;
            } else if (defaultValueForNull != null) {
                absNetValue += defaultValueForNull;
                periodCount++;
            }
        }
        // An empty map, or all nulls with no default, gives 0 rather than NaN.
        return absNetValue / (periodCount == 0 ? 1 : periodCount);
    }

    /**
     * Incrementally adds a new value for an individual period into this status.
     *
     * @param date  The date for which the value is being added.
     * @param value The value for the specified date/period.
     */
    @Override
    public void addValueAndReduce(LocalDate date, Double value) {
        if (value != null) {
            ++periodCount;
            valueSum += value;
        } else if (defaultValueForNull != null) {
            valueSum += defaultValueForNull;
            ++periodCount;
        }
    }

    /**
     * Gets the average of the values added for the complete time window.
     *
     * @param timeWindowInYears the current time window.
     * @return The average value for the complete time window.
     */
    @Override
    public Double getReducedValueAndScale(double timeWindowInYears) {
        return valueSum / (periodCount == 0 ? 1 : periodCount);
    }

    /**
     * Reset the within-period values and starts over
     *
     * @param subPeriodDates All SubPeriod dates within the time window
     */
    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        periodCount = 0;
        valueSum = 0d;
    }

    @Override
    public ItfSinglePeriodReducer<Double, Double> copy() {
        // The copy keeps the default but not the running sum and count.
        return new AverageValueReducer(defaultValueForNull);
    }

    @Override
    public String toString() {
        return String.format("%s(%s)",
                this.getClass().getSimpleName(),
                defaultValueForNull
        );
    }
}
